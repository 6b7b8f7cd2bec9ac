package com.data.cache;

import java.util.Map;

import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

/**
 * Keys of a group's data and readers of its group, member and play hashes. Every key of a group
 * starts with g{&lt;groupId&gt;} so that deleting the group can find them all.
 * <ul>
 * <li>group1_db11: the group hash, rooms, pids, joins, plays; the per-user group list</li>
 * <li>group1_db10: members, ban, partner and member lists, mail, rewards</li>
 * </ul>
 */
public class GroupCache extends BaseCache
{
	/** Group hash (db11): g{&lt;groupId&gt;} */
	public static String genKey( int groupId )
	{
		return "g{" + groupId + "}";
	}

	/** Rooms zset (db11): g{&lt;groupId&gt;}:rooms */
	public static String genRoomsKey( int groupId )
	{
		return "g{" + groupId + "}:rooms";
	}

	/** The groups of a user, zset (db11): u{&lt;uid&gt;}:groups */
	public static String genGroupsKey( int uid )
	{
		return "u{" + uid + "}:groups";
	}

	/** Play ids zset (db11): g{&lt;groupId&gt;}:pids */
	public static String genPidsKey( int groupId )
	{
		return "g{" + groupId + "}:pids";
	}

	/** Applicants set (db11): g{&lt;groupId&gt;}:joins */
	public static String genJoinsKey( int groupId )
	{
		return "g{" + groupId + "}:joins";
	}

	/** Play hash (db11): g{&lt;groupId&gt;}:play:&lt;pid&gt; */
	public static String genPlayKey( int groupId, int pid )
	{
		return "g{" + groupId + "}:play:" + pid;
	}

	/** Banned plays of a member, hash (db10): g{&lt;groupId&gt;}:ban:&lt;uid&gt; */
	public static String genBanKey( int groupId, int uid )
	{
		return "g{" + groupId + "}:ban:" + uid;
	}

	/** Partners below a member, set (db10): g{&lt;groupId&gt;}:m&lt;uid&gt;:par_list */
	public static String genParListKey( int groupId, int uid )
	{
		return "g{" + groupId + "}:m" + uid + ":par_list";
	}

	/** Members below a member, set (db10): g{&lt;groupId&gt;}:m&lt;uid&gt;:member_list */
	public static String genMemberListKey( int groupId, int uid )
	{
		return "g{" + groupId + "}:m" + uid + ":member_list";
	}

	/** Mail of a member, zset (db10): g{&lt;groupId&gt;}:m&lt;uid&gt;:mail */
	public static String genMailKey( int groupId, int uid )
	{
		return "g{" + groupId + "}:m" + uid + ":mail";
	}

	/** Unread mail flags, zset (db10): g{&lt;groupId&gt;}:mail_tip */
	public static String genMailTipKey( int groupId )
	{
		return "g{" + groupId + "}:mail_tip";
	}

	/** Rewards of a play, zset (db10): g{&lt;groupId&gt;}:reward:p&lt;pid&gt; */
	public static String genRewardKey( int groupId, int pid )
	{
		return "g{" + groupId + "}:reward:p" + pid;
	}

	/** Xipai rewards of a play, zset (db10): g{&lt;groupId&gt;}:xipai_reward:p&lt;pid&gt; */
	public static String genXiPaiRewardKey( int groupId, int pid )
	{
		return "g{" + groupId + "}:xipai_reward:p" + pid;
	}

	/** Anchou rewards of a play, zset (db10): g{&lt;groupId&gt;}:anchou_reward:p&lt;pid&gt; */
	public static String genAnChouRewardKey( int groupId, int pid )
	{
		return "g{" + groupId + "}:anchou_reward:p" + pid;
	}

	/**
	 * The group, or null when its hash is missing or the group is closed (opt not 1).
	 */
	public static GroupBean getGroup( int groupId )
	{
		String key = genKey( groupId );
		Map<String, String> map = Redis.use( "group1_db11" ).hgetAll( key );
		if( !isOpen( map ) ) return null;
		GroupBean bean = new GroupBean();
		bean.id = toInt( map, "id" );
		bean.name = map.get( "name" );
		bean.owner = toInt( map, "owner" );
		bean.type = toInt( map, "type" );
		bean.pay_type = toInt( map, "pay_type" );
		bean.gms = toInt( map, "gms" );
		bean.option = toInt( map, "option" );
		bean.show_num = toInt( map, "show_num" );
		bean.exit_opt = toInt( map, "exit_opt" );
		bean.ban_apply = toInt( map, "ban_apply" );
		bean.dissolve_opt = toInt( map, "dissolve_opt" );
		bean.kick_opt = toInt( map, "kick_opt" );
		bean.redis_key = key;
		return bean;
	}

	/**
	 * The member, or null when its hash is missing or it is no member now (opt not 1).
	 */
	public static GroupMemberBean getMember( int groupId, int uid )
	{
		String key = GroupMemberCache.genKey( groupId, uid );
		Map<String, String> map = Redis.use( "group1_db10" ).hgetAll( key );
		if( !isOpen( map ) ) return null;
		GroupMemberBean bean = new GroupMemberBean();
		bean.lev = toInt( map, "lev" );
		bean.partnerLev = toInt( map, "partnerLev" );
		bean.parentId = toInt( map, "parentId" );
		bean.permission = toInt( map, "permission" );
		bean.queueid = toInt( map, "queueid" );
		bean.seeid = toInt( map, "seeid" );
		bean.score = toInt( map, "score" );
		bean.last_time = toInt( map, "last_time" );
		bean.join_time = toInt( map, "join_time" );
		bean.top_time = toInt( map, "top_time" );
		bean.ban = toInt( map, "ban" );
		bean.redis_key = key;
		return bean;
	}

	/**
	 * The play, or null when its hash is missing or the play is deleted (opt not 1).
	 */
	public static GroupPlayBean getPlay( int groupId, int pid )
	{
		Map<String, String> map = Redis.use( "group1_db11" ).hgetAll( genPlayKey( groupId, pid ) );
		if( !isOpen( map ) ) return null;
		GroupPlayBean bean = new GroupPlayBean();
		bean.name = map.get( "name" );
		bean.gameId = toInt( map, "gameId" );
		bean.config = map.get( "config" );
		bean.hpConfig = map.get( "hpData" );
		if( bean.config != null && !bean.config.isEmpty() ) {
			Integer maxPlayers = TObject.newFromJsonData( bean.config ).getInt( "maxPlayers" );
			if( maxPlayers != null ) bean.maxPlayers = maxPlayers;
		}
		bean.hpOnOff = toInt( map, "hpOnOff" );
		bean.hp_times = toInt( map, "hp_times" );
		bean.reward = toInt( map, "reward" );
		bean.rewardType = toInt( map, "rewardType" );
		bean.rewardValueType = toInt( map, "rewardValueType" );
		bean.xipai_reward = toInt( map, "xipai_reward" );
		bean.xipai_rewardType = toInt( map, "xipai_rewardType" );
		bean.xipai_rewardValueType = toInt( map, "xipai_rewardValueType" );
		bean.anchou_reward = toInt( map, "anchou_reward" );
		bean.anchou_rewardType = toInt( map, "anchou_rewardType" );
		bean.anchou_rewardValueType = toInt( map, "anchou_rewardValueType" );
		return bean;
	}
}
