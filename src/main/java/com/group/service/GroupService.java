/*
 * Server-side operations for groups and their members. Group data lives in Redis group1_db11,
 * member hashes and reward sets in group1_db10, and daily counters in group1_db9, with SQL copies
 * queued through Utility.evtdb. Most write paths follow the same order: take a RedisLock on a
 * member or group key, check the caller's level (1 for the group owner, 2 for admins with
 * permission bits, 3 for ordinary members and partners), change the Redis hash, call
 * BaseCache.updateCacheVer, queue the SQL, and publish through GroupPublisherService. Members form
 * a tree through parentId and partnerLev, and several methods walk that tree breadth-first. Play
 * slots (pids) sit in a scored set where 10 and 11 mean in use and large timestamp scores mean
 * free.
 */
package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import com.data.util.CountUtil;
import com.group.MainServer;
import com.taurus.core.util.DateUtils;
import com.data.bean.GroupPlayBean;
import com.data.bean.GameBean;
import com.data.cache.GameCache;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Every member is static, so the class holds no state of its own. The unchecked suppression covers
 * the casts of Lua script replies to ArrayList<Long> in the hp transfer methods.
 */
@SuppressWarnings("unchecked")
public class GroupService
{
	private static final Logger log = Logger.getLogger( GroupService.class );
	/**
	 * Member caps for group types 1 and 2. applyGroup, verifyJoinGroup and addMember return 1033
	 * once the group's gms count reaches the cap, so a group holding 3,000,000 members accepts no
	 * more. Other type values have no cap here.
	 */
	public static final int TYPE_1_NUM = 3000000;
	public static final int TYPE_2_NUM = 3000000;
	/**
	 * Bit flags tested against a level 2 member's "permission" field. DEL_MEMBER is checked in
	 * delMember, ADD_MEMBER in addMember, HP_OPT in updateMemberHp, BAN in banMember, and
	 * BAN_DESKMATE in getBanDeskList and setBanDesk. updateMemberQueue and setPartenerAutoScore
	 * test the literal 8, which equals PERMISSION_BAN. updateMemberMgr grants 31, which sets all
	 * five bits.
	 */
	public static final int PERMISSION_DEL_MEMBER = 1;
	public static final int PERMISSION_ADD_MEMBER = 2;
	public static final int PERMISSION_HP_OPT = 4;
	public static final int PERMISSION_BAN = 8;
	public static final int PERMISSION_BAN_DESKMATE = 16;

	/**
	 * Builds one entry of a member's group list. It returns null when the group or uid's
	 * membership cannot be loaded, and getGroups uses that null to drop the stale id from the
	 * member's list. The jedis10 argument is not read here.
	 */
	private static ITObject getGroupData( int uid, int groupId, Jedis jedis11, Jedis jedis10 ) {
		GroupBean gb = GroupCache.getGroup( groupId );
		if( gb == null ) {	return null;	}
		GroupMemberBean gmb = GroupCache.getMember( groupId, uid );
		if( gmb == null ) {	return null;	}									
		// Side effect on read: when the owner lists their groups, the group id is added to the
		// robot_group set in group1_db1. Because it is a set, repeated calls leave one entry.
		if( uid == gb.owner ) {		
			Redis.use( "group1_db1" ).sadd( "robot_group", Integer.toString( groupId ) );
		}									
		ITObject obj = TObject.newInstance();		
		obj.putInt( "id", groupId );
		obj.putString( "name", gb.name );				
		int owner = gb.owner;
		// The owner id is shown only to a level 1 viewer. Any other level receives 0 in place of
		// the id, but o_nick and o_portrait below still describe the owner.
		if( gmb.lev == 1 ) obj.putInt( "owner", owner );
		else obj.putInt( "owner", 0 );		
		obj.putInt( "type", gb.type );
		obj.putInt( "pay_type", gb.pay_type );
		obj.putInt( "member_num", gb.gms );
		obj.putInt( "option", gb.option );
		obj.putInt( "show_num", gb.show_num );
		String grooms_key = GroupCache.genRoomsKey( groupId );
		// Rooms are counted by score in the group's rooms set, here between 100000 and 2000000.
		// getPreview and delGroup use 1000000 as the upper bound.
		Set<String> rooms = jedis11.zrangeByScore( grooms_key, 100000, 2000000 );
		obj.putInt( "room_num", rooms.size() );
		obj.putInt( "top_time", gmb.top_time );
		AccountBean acc = AccountCache.getAccount( owner );
		if( acc != null ) {
			obj.putString( "o_nick", acc.nick );
			obj.putString( "o_portrait", acc.portrait );
		} else {
			obj.putString( "o_nick", "" );
			obj.putString( "o_portrait", "" );
		}
		// Any value stored for uid in the alllook hash makes the reported lev 1, whatever the
		// member's stored level. Without an entry the stored level is sent.
		String fp = Redis.use( "group1_db1" ).hget( "alllook", uid + "" );
		if( fp != null ) obj.putInt( "lev", 1 );
		else obj.putInt( "lev", gmb.lev );
		return obj;
	}

	/**
	 * Returns every group in uid's groups sorted set, highest score first. topGroup writes the top
	 * time as the score and 0 when a group is not topped, so topped groups lead and the most
	 * recently topped comes first. Both connections are closed in the finally block.
	 */
	public static final ITArray getGroups( int uid )
			throws Exception
	{		

		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		
		Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
		
		try {
			
			ITArray list = TArray.newInstance();
			
			String key = GroupCache.genGroupsKey( uid );
			Set<String> groups = jedis11.zrevrange( key, 0, -1 );
			for( String tem : groups )
			{
				
				// A non-numeric member of the set would make parseInt throw and end the whole
				// listing.
				ITObject obj = getGroupData(uid, Integer.parseInt(tem), jedis11, jedis10);
				if( obj == null )
				{
					// Removing the id here affects only the Redis set; the Set being iterated is
					// the client-side result already fetched, so the loop continues safely over
					// it.
					jedis11.zrem( key, tem );
					continue;
				}
				list.addTObject( obj );				
			}
			return list;
			
		} finally {			
			jedis11.close();
			jedis10.close();					
		}
	}

	/**
	 * Returns the first group in uid's list, highest score first, that still loads from
	 * GroupCache, with is_group true. When none loads, only is_group false is set. Unlike
	 * getGroups, missing ids are skipped but not removed from the set.
	 */
	public static final ITObject getPreview( int uid )
			throws Exception
	{
		String key = GroupCache.genGroupsKey( uid );
		
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		try {
			Set<String> groups = jedis11.zrevrange( key, 0, -1 );
			ITObject obj = TObject.newInstance();
			for( String tem : groups )
			{				
				int groupId = Integer.parseInt(tem);
				GroupBean gb = GroupCache.getGroup(groupId);
				if( gb == null )
				{					
					continue;
				}
				obj.putInt( "id", gb.id ); 
				obj.putString( "name", gb.name );
				obj.putInt( "type", gb.type );			
				obj.putInt( "member_num", gb.gms );
				String grooms_key = GroupCache.genRoomsKey( groupId );
				// The room count here stops at score 1000000, while getGroupData counts up to
				// 2000000.
				Set<String> rooms = jedis11.zrangeByScore( grooms_key, 100000, 1000000 );
				obj.putInt( "room_num", rooms.size() );
				obj.putBoolean( "is_group", true );
				return obj;
			}
			obj.putBoolean( "is_group", false );
			return obj;
		} finally {						
			jedis11.close();					
		}
	}

	/**
	 * Initial hash for a new group. opt 1 marks the group live; delGroup and topGroup require it
	 * and delGroup changes it to 2. gms starts at 1 because the creator is written as the first
	 * member. create_time is in seconds.
	 */
	private static final Map<String, String> groupToRedis( String groupId, String name, int owner, int type, int pay_type) 
	{
		Map<String, String> redis_map = new HashMap<String, String>();
		redis_map.put( "id", groupId );
		redis_map.put( "name", name );
		redis_map.put( "owner", owner + "" );
		redis_map.put( "type", type + "" );
		redis_map.put( "pay_type", pay_type + "" );
		redis_map.put( "opt", 1 + "" );
		redis_map.put( "ban", "0" );
		redis_map.put( "dissolve_opt", 1 + "" );
		redis_map.put( "kick_opt", 1 + "" );
		redis_map.put( "ban_apply", 0 + "" );
		redis_map.put( "create_time", ( System.currentTimeMillis() / 1000 ) + "" );
		redis_map.put( "gms", 1 + "" );
		redis_map.put( "option", 0 + "" );
		return redis_map;
	}

	/**
	 * Initial hash for a member. opt 1 marks the membership live, and delMember changes it to 2;
	 * several methods reject any other value. hp starts at "0", and lev comes from the caller: 1
	 * for a group creator, 3 for joiners. queueid is not included; addMember adds it separately.
	 */
	private static final Map<String, String> memberToRedis( String groupId, int uid, int lev, int partnerLev, int parentId, long time )
	{
		Map<String, String> redis_map = new HashMap<String, String>();
		redis_map.put( "groupId", groupId );
		redis_map.put( "uid", uid + "" );
		redis_map.put( "lev", lev + "" );
		redis_map.put( "opt", 1 + "" );
		redis_map.put( "hp", "0" );
		redis_map.put( "ban", "0" );
		redis_map.put( "join_time", time + "" );
		redis_map.put( "top_time", "0" );
		redis_map.put( "partnerLev", partnerLev + "" );
		redis_map.put( "parentId", parentId + "" );
		redis_map.put( "hp_opt", 1 + "" );
		redis_map.put( "permission", "0" );
		return redis_map;
	}

	/**
	 * Converts a play's settings into string hash fields. ban always starts at "0". The "opt"
	 * field is not set here: addPlay adds opt "1" after the call, and updatePlay leaves the
	 * existing opt untouched.
	 */
	private static final Map<String, String> playToRedis( int groupId, int pid, int gameId, String name, int deskId,
	                                                     String config, String hpData, int hpOnOff, int hp_times, int reward, int rewardType,
	                                                     int rewardValueType, int xipai_reward, int xipai_rewardType, int xipai_rewardValueType,
	                                                     int anchou_reward, int anchou_rewardType, int anchou_rewardValueType, int robot_room )
	{
		Map<String, String> redis_map = new HashMap<String, String>();
		redis_map.put( "groupId", groupId + "" );
		redis_map.put( "id", pid + "" );
		redis_map.put( "name", name );
		redis_map.put( "deskId", deskId + "" );
		redis_map.put( "gameId", gameId + "" );
		redis_map.put( "config", config );
		redis_map.put( "hpData", hpData );
		redis_map.put( "hpOnOff", hpOnOff + "" );
		redis_map.put( "reward", reward + "" );
		redis_map.put( "rewardType", rewardType + "" );
		redis_map.put( "rewardValueType", rewardValueType + "" );
		redis_map.put( "xipai_reward", xipai_reward + "" );
		redis_map.put( "xipai_rewardType", xipai_rewardType + "" );
		redis_map.put( "xipai_rewardValueType", xipai_rewardValueType + "" );
		redis_map.put( "anchou_reward", anchou_reward + "" );
		redis_map.put( "anchou_rewardType", anchou_rewardType + "" );
		redis_map.put( "anchou_rewardValueType", anchou_rewardValueType + "" );
		redis_map.put( "hp_times", hp_times + "" );
		redis_map.put( "ban", "0" );
		redis_map.put( "robot_room", robot_room + "" );
		return redis_map;
	}

	/**
	 * Creates a group and makes owner its level 1 member. The id is either num, which must be in
	 * the lh_ids set, or one popped from the free_group list that must not be in lh_ids. An owner
	 * who already owns a group gets 1027, and a popped id is pushed back first. The rest runs
	 * under a lock on the group key: stored procedure, group hash, owner's member hash, 200 play
	 * slots, and the owner's group list.
	 */
	public static final ITObject createGroup( String name, int owner, int type, int pay_type, int num )
			throws Exception
	{
		log.info( "createGroup name:" + name + " owner:" + owner + " type:" + type + " pay_type:" + pay_type + " num:" + num );
		String groupId = null;
		Jedis jedis1 = Redis.use( "group1_db1" ).getJedis();
		try {
			if (num > 0) {
				groupId = num + "";
				if (!jedis1.sismember("lh_ids", groupId)) {
					throw new WebException(1018);
				}
			} else {
				// rpop returns null on an empty list, which gives error 1. A popped id that is
				// also in lh_ids gives 1 as well and is not pushed back.
				groupId = jedis1.rpop("free_group");
				if (groupId == null || jedis1.sismember("lh_ids", groupId)) {
					throw new WebException(1);
				}
			}
			// This check runs after an id has been taken, so the pooled case must return the id
			// before throwing.
			String sql = String.format( "SELECT id FROM groups WHERE owner=%s", owner );
			ITArray arr = DataBase.use().executeQueryByTArray( sql );
			if(arr.size() > 0)
			{
				if (num <= 0) jedis1.lpush("free_group", groupId );
				throw new WebException( 1027 );
			}
		} finally {
			jedis1.close();
		}
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		int gid = Integer.parseInt( groupId );
		String key = GroupCache.genKey( Integer.parseInt( groupId ) );
		RedisLock lock = null;
		boolean created = false;
		try
		{
			lock = new RedisLock( key, jedis11 );
			lock.lock();			
			// escape the name for the quoted SQL literal
			String sqlName = name == null ? null : name.replace( "\\", "\\\\" ).replace( "'", "''" );
			String sql = String.format( "{call sp_create_group(%s,'%s',%s,%s,%s)}", groupId, sqlName, owner, type, pay_type );
			Utility.evtdb( gid, 2, sql );
			// Set right after the stored procedure is queued. From then on a failure no longer
			// returns the pooled id, because the id already belongs to this group.
			created = true;
			Map<String, String> redis_map = groupToRedis( groupId, name, owner, type, pay_type );
			jedis11.hmset( key, redis_map );
			BaseCache.updateCacheVer( jedis11, key );
			// 创建者作为群成员写入.
			long time = System.currentTimeMillis() / 1000;
			// 创建者为盟主
			redis_map = memberToRedis( groupId, owner, 1, 0, 0, time );
			// The member hash goes to group1_db10 on its own connection, closed in the inner
			// finally block, while the group hash and play slots stay on jedis11.
			Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
			try
			{
				String gm_key = GroupMemberCache.genKey( Integer.parseInt( groupId ), owner );
				jedis10.hmset( gm_key, redis_map );
				BaseCache.updateCacheVer( jedis10, gm_key );
			}
			finally
			{
				jedis10.close();
			}
			ITObject info = TObject.newInstance();
			info.putInt( "id",  gid );
			info.putString( "name", name );
			// 插入默认排队数量			
			String gpids_key = GroupCache.genPidsKey( gid );
			// Seeds the play slots in one pipeline: pids 10 to 209 get scores time, time+1, ...
			// time+199. These are second-based timestamps far above 20, so addPlay sees all 200 as
			// free, and its lowest-score pick hands out pid 10 first. The del first clears
			// leftovers under the same key.
			Pipeline pipeline = jedis11.pipelined();
			pipeline.del( gpids_key );
			for( int i = 10; i < 210; i++ )
			{
				pipeline.zadd( gpids_key, time, i + "" );
				time++;
			}
			pipeline.sync();
			String gs_key = GroupCache.genGroupsKey( owner );
			// Score 0 places the new group in the owner's list as not topped; topGroup raises it
			// later.
			jedis11.zadd( gs_key, 0, groupId );
			return info;
		}
		catch( Exception ex )
		{
			// Once sp_create_group has run the id is taken; a requested id is not from the pool.
			if (!created && num <= 0) Redis.use( "group1_db1" ).lpush( "free_group", groupId );
			// Both branches rethrow the same exception; only a non-WebException is logged first.
			if (ex instanceof WebException) {
				throw ex;
			} else {
				log.error( ex );
				throw ex;
			}
		}
		finally
		{
			// lock stays null only if something fails before the RedisLock is built, for example
			// the parseInt above.
			if( lock != null )
			{
				lock.unlock();
			}
		}
	}

	/**
	 * Deletes a group under a lock on its hash. The group must be live (opt 1) and have no rooms
	 * scored 100000 to 1000000. It then sets opt to 2, publishes the delete, gives the group, play
	 * and member keys 30 seconds to expire, clears the play slots, removes the group from uid's
	 * list, and queues sp_del_group last. Other members' lists still hold the id until getGroups
	 * finds it no longer loads and removes it.
	 */
	public static final void delGroup( int groupId, int uid )
			throws Exception
	{
		
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();		
		Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
		
		String key = GroupCache.genKey( groupId );
		RedisLock lock = new RedisLock( key, jedis11 );	
		
		try {			
			lock.lock();
			String opt = jedis11.hget( key, "opt" );
			if(StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1 )
					throw new WebException( 1018 );
			
			String grooms_key = GroupCache.genRoomsKey( groupId );
			// Score-0 room entries are cleared before counting, so they cannot block the delete.
			jedis11.zremrangeByScore( grooms_key, 0, 0 );
			Set<String> rooms = jedis11.zrangeByScore( grooms_key, 100000, 1000000 );
			if(rooms.size() > 0 ) {
				throw new WebException(1020);
			}
			// opt 2 is written before the expiries are set, so checks for opt 1 in topGroup and
			// here fail during the 30-second window.
			jedis11.hset( key, "opt", 2 + "" );			
			// 删除事件
			GroupPublisherService.delGroupEvt( groupId );
			jedis11.expire( key, 30 );						
			String gpids_key = GroupCache.genPidsKey( groupId );
			String gs_key = GroupCache.genGroupsKey( uid );
			jedis11.del( gpids_key );
			jedis11.zrem( gs_key, groupId + "" );				
			// Every key in group1_db11 matching g{groupId}:* gets the same 30-second expiry as the
			// group hash. The pipeline sends them together and runs at sync().
			Set<String> play_list = jedis11.keys( "g{" + groupId + "}:*" );
			Pipeline pipeline = jedis11.pipelined();
			for( String p_key : play_list )
			{
				pipeline.expire( p_key, 30 );
			}
			pipeline.sync();			
			// Member-side keys with the same prefix in group1_db10 expire on the same 30-second
			// timer, so they lapse together with the group data.
			Set<String> members = jedis10.keys( "g{" + groupId + "}:*" );
			pipeline = jedis10.pipelined();
			for( String m_key : members )
			{
				pipeline.expire( m_key, 30 );
			}
			pipeline.sync();
			String sql = String.format( "{call sp_del_group(%s)}", groupId );
			Utility.evtdb( groupId, 2, sql );
		} finally {
			lock.unlock();
			jedis10.close();
		}
	}

	/**
	 * Self-exit runs through delMember with the owner as operator, so the owner-level checks pass.
	 * The member's hp, reward, bank, child and room checks still apply. Exit is refused with 1041
	 * when exit_opt is 1 or group option bit 2 is clear.
	 */
	public static final void exitGroup( int groupId, int uid )
			throws Exception
	{
		GroupBean gb = GroupCache.getGroup( groupId );
		if(gb.exit_opt == 1)  throw new WebException(1041);
		if(( gb.option & 2 ) == 0) throw new WebException(1041);
		GroupService.delMember( groupId, gb.owner, uid );
	}

	/**
	 * Records uid as applicant under a lock on the group's joins set. Soft outcomes are returned
	 * as codes rather than thrown: 1039 when ban_apply is 2, 1033 at the member cap, 1001 when uid
	 * is already a live member, and 1000 when uid has already applied. 0 means uid was added and
	 * the new applicant count was published. A missing group throws 1018.
	 */
	public static final int applyGroup( int groupId, int uid )
			throws Exception
	{		
		String joins_key = GroupCache.genJoinsKey(groupId);
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		RedisLock lock = new RedisLock( joins_key, jedis11);
		try {
			lock.lock();
			// 检查群是否存在
			GroupBean gb = GroupCache.getGroup( groupId );
			if (gb == null)
			{
				throw new WebException( 1018 );
			}
			if (gb.ban_apply == 2)
			{
				return 1039;
			}
			int type = gb.type;
			int gms = gb.gms;			
			if (type == 1 && gms >= TYPE_1_NUM)
			{
				return 1033;
			}
			if (type == 2 && gms >= TYPE_2_NUM)
			{
				return 1033;
			}			
			String tag_key = GroupMemberCache.genKey(groupId, uid);			
			// Membership is read from group1_db10 through a separate call, since jedis11 is on
			// another database.
			String member_opt = Redis.use("group1_db10").hget(tag_key, "opt");
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
			{
				return 1001;
			}
			if (jedis11.sismember(joins_key, uid+""))
			{
				return 1000;
			}
			jedis11.sadd( joins_key, uid + "" );
			// The count published is the set size after adding, for example 4 when three
			// applicants were already waiting.
			int joins = jedis11.scard(joins_key).intValue();
			GroupPublisherService.updateJoinsEvt( groupId, joins );
		}
		finally {
			lock.unlock();
		}
		return 0;
	}

	/**
	 * Settles one application under locks on the joins set and on tagId's member key. The srem
	 * runs first, so the application is dropped even when 1001 or 1033 is then returned. A member
	 * is added only when tagId was actually pending (len > 0) and allow is true. Either way the
	 * new applicant count is published before returning 0.
	 */
	public static final int verifyJoinGroup( int groupId, int uid, int tagId, boolean allow )
			throws Exception
	{
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
		String member_key = GroupMemberCache.genKey(groupId, tagId);
		RedisLock lock1 = new RedisLock( member_key, jedis10);
		String joins_key = GroupCache.genJoinsKey(groupId);
		RedisLock lock = new RedisLock( joins_key, jedis11);
		try {
			lock.lock();	
			lock1.lock();
			long len = jedis11.srem(joins_key, tagId+"");
			String member_opt = jedis10.hget(member_key, "opt");
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
			{
				return 1001;
			}
			String g_key = GroupCache.genKey(groupId);			
			// type and gms are read straight from the group hash rather than GroupCache. parseInt
			// throws if either field is missing.
			List<String> list = jedis11.hmget(g_key, "type", "gms");
			int type = Integer.parseInt(list.get(0));
			int gms = Integer.parseInt(list.get(1));
			
			if (type == 1 && gms >= TYPE_1_NUM)
			{
				return 1033;
			}
			if (type == 2 && gms >= TYPE_2_NUM)
			{
				return 1033;
			}
			if (len > 0 && allow)
			{
				long time = System.currentTimeMillis() / 1000;
				// The new row has parentId 0. The matching Redis hash below gives the member lev 3
				// and partnerLev 0.
				String sql = String.format("INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)", tagId, groupId, time, 0);
				Utility.evtdb(groupId, 1, sql);
				Map<String, String> redis_map = memberToRedis(groupId + "", tagId, 3, 0, 0, time);
				jedis10.hmset(member_key, redis_map);
				BaseCache.updateCacheVer(jedis10, member_key);			
				// gms is increased atomically in Redis; the cap check above ran under the joins
				// lock, so two approvals at once are serialized.
				jedis11.hincrBy(g_key, "gms", 1);
				BaseCache.updateCacheVer(jedis11, g_key);

				String key = GroupCache.genGroupsKey( tagId );
				jedis11.zadd( key, 0, groupId + "" );
			}
			int joins = jedis11.scard(joins_key).intValue();
			GroupPublisherService.updateJoinsEvt( groupId, joins );
		}
		finally {
			lock.unlock();
			lock1.unlock();
		}
		return 0;
	}

	/**
	 * Returns the first member of the mgr_group sorted set, lowest score first, whose own key
	 * still exists in group1_db11. It returns null when the set is empty or none of its entries
	 * exist.
	 */
	private static String getSvr( Jedis jedis11 )
	{
		Set<String> svr_list = jedis11.zrange( "mgr_group", 0, -1);
		if( svr_list.size() > 0 )
		{
			for( String str : svr_list )
			{
				if(jedis11.exists( str ))
				{
					return str;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the host field of the first live server entry found by getSvr, together with the
	 * group's notice ("" when unset) and hide_action (0 when unset). Error 6 is thrown when no
	 * server entry exists.
	 */
	public static final ITObject enterGroup( int groupId, int uid )
			throws Exception
	{
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		try {		
			String svr = getSvr( jedis11 );
			if(StringUtil.isEmpty(svr))
			{
				log.error("enterGroup fail groupId:" + groupId + " svr:" + svr + " uid:" + uid);
				throw new WebException( 6 );
			}
			String group_key = GroupCache.genKey(groupId);	
			String host = jedis11.hget(svr, "host");			
			ITObject data = TObject.newInstance();
			data.putString("host", host);
			String notice = Redis.use( "group1_db11" ).hget( group_key, "notice" );
			data.putString( "notice", StringUtil.isEmpty(notice)?"":notice );
			String hide_action =  Redis.use( "group1_db11" ).hget( group_key, "hide_action" );
			data.putInt( "hide_action",StringUtil.isEmpty(hide_action)?0:Integer.parseInt( hide_action ) );
			return data;
		} finally {
			jedis11.close();					
		}
	}


	/**
	 * Returns null when AccountCache has no account for uid; otherwise only uid, nick and portrait
	 * are sent.
	 */
	public static final ITObject getPlayerInfo( int uid )
			throws Exception
	{
		AccountBean acc = AccountCache.getAccount( uid );
		if(acc == null) return null;		
		ITObject obj = TObject.newInstance();
		obj.putInt( "uid", uid );
		obj.putString( "nick", acc.nick );
		obj.putString( "portrait", acc.portrait );
		return obj;
	}

	/**
	 * Lets member uid add tagId directly. The cap is checked from GroupCache before any lock;
	 * tagId's member key is then locked, followed by uid's. tagId needs a session hash in
	 * group1_db0 with an id and a non-zero invitation. uid must be a member and cannot be a level
	 * 3 non-partner. A level 2 uid needs ADD_MEMBER, and its absence throws rather than returns.
	 * Returns 0 on success and a code for each refusal.
	 */
	public static final int addMember( int groupId, int uid, int tagId )
			throws Exception
	{
		log.info("addMember uid:" + uid + " tagId:" + tagId);
    GroupBean gb = GroupCache.getGroup( groupId );		
		String g_key = gb.redis_key;
		int type = gb.type;
		int gms = gb.gms;
		if( type == 1 && gms >= TYPE_1_NUM )
		{
			return 1033;
		}
		if( type == 2 && gms >= TYPE_2_NUM )
		{
			return 1033;
		}
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
		RedisLock lock = new RedisLock( tag_key, jedis10 );
		RedisLock lock1 = null;		
		try {
			lock.lock();
			String session_key  = AccountCache.genKey( tagId );
			List<String> s_list = Redis.use( "group1_db0" ).hmget( session_key, "id", "invitation");
			// Error 1 is returned when tagId's session hash has no id field.
			if( StringUtil.isEmpty(s_list.get( 0 )) )
			{
				return 1;
			}
			int invitation = 0;
			// A missing invitation field counts as 0 and gives 1031.
			if(StringUtil.isNotEmpty(s_list.get(1))) {
				invitation = Integer.parseInt( s_list.get(1) );
			}
      
			if( invitation == 0)
			{
				return 1031;
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock( mng_key, jedis10 );
			lock1.lock();
			GroupMemberBean mng_bean = GroupCache.getMember( groupId, uid);
			if( mng_bean == null) {
				return 1002;
			}
			int mgn_lev = mng_bean.lev;
			int mgn_partnerLev = mng_bean.partnerLev;	
			if( (mgn_lev == 3) && (mgn_partnerLev == 0) )
			{
				return 1024;
			}
			if( (mgn_lev == 2) && ((mng_bean.permission & PERMISSION_ADD_MEMBER) == 0) ) {
				throw new WebException( 1014 );	
			}
			String member_opt = jedis10.hget(tag_key, "opt");
			boolean exits = StringUtil.isNotEmpty(member_opt) && member_opt.equals("1");
			if( exits)
			{
				return 1001;
			}
			Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();						
			// exits is always false here, because the true case returned above. Any pending
			// application by tagId is removed and the new count is published, since the direct add
			// replaces it.
			if(!exits)
			{
				String joins_key = GroupCache.genJoinsKey(groupId);
				log.info("addMember joins_key:" + joins_key);
				if (jedis11.sismember(joins_key, tagId + ""))
				{
					jedis11.srem(joins_key, tagId + "");
					int joins = jedis11.scard(joins_key).intValue();
					log.info("addMember joins:" + joins);
					GroupPublisherService.updateJoinsEvt( groupId, joins );
				}
			}					
			try {			
				// Only a level 3 operator becomes the new member's parent; for levels 1 and 2
				// parentId is 0. The same value goes to sp_add_member and the Redis hash.
				int mgn_uid = (mgn_lev == 3)?uid:0;
				String sql  = String.format( "{call sp_add_member(%s,%s,%s)}", groupId, mgn_uid, tagId);
				log.info("addMember addsql:" + sql);
				Utility.evtdb( groupId, 2, sql);
				long time = System.currentTimeMillis() / 1000;
				log.info("addMember time:" + time);
				Map<String, String> redis_map = memberToRedis(groupId+"", tagId, 3, 0, mgn_uid, time);				
				// Copies every field of the operator's per-play ban hash into the new member's ban
				// hash, so the newcomer starts with the same play bans. getAllPlays reads those
				// fields by pid.
				Map<String,String> hashData = jedis10.hgetAll("g{" + groupId + "}:ban:" + uid);				
				if(!hashData.isEmpty()){
					for(Map.Entry<String, String> entry : hashData.entrySet()){
						jedis10.hset(GroupCache.genBanKey(groupId, tagId), entry.getKey(), entry.getValue()+"");
					}
				}
				// The new member takes the operator's queueid.
				redis_map.put( "queueid", mng_bean.queueid+"" );
				jedis10.hmset(tag_key, redis_map);			
				BaseCache.updateCacheVer(jedis10, tag_key);			
				// gms is increased only after the member hash is written. The cap check at the top
				// ran before the locks.
				jedis11.hincrBy(g_key, "gms", 1);			
				BaseCache.updateCacheVer(jedis11, g_key);	
				String key = GroupCache.genGroupsKey( tagId );
				jedis11.zadd( key, 0, groupId + "" );

				// An operator with group_ban 1 passes the suspension on to the new member: both
				// ban and group_ban are set to 1, in SQL and Redis.
				String group_ban = jedis10.hget(mng_key,"group_ban");
				if(!StringUtil.isEmpty(group_ban) && (Integer.parseInt( group_ban ) == 1))
				{
					sql  = String.format( "update group_member set ban = %s where uid = %s AND groupId = %s", group_ban, tagId, groupId );
					Utility.evtdb( groupId, 1, sql);
					jedis10.hset(tag_key, "ban", group_ban );	
					jedis10.hset(tag_key, "group_ban", group_ban );			
					BaseCache.updateCacheVer(jedis10, tag_key);		
				}				
				return 0;	

			} finally {					
				jedis11.close();
			}
			
		} finally {
			// Each method in this file that holds two locks on one connection calls unlock(false)
			// on the inner lock and plain unlock() last. Keep that order when adding locks.
			log.info("lock1 time:" + lock1);
			if(lock1 != null) {
				lock1.unlock(false);
			}
			log.info("lock time:" + lock);
			lock.unlock();
		}
	}



	/**
	 * 设置伙伴
	 * @param groupId
	 * @param uid 管理员id
	 * @param tagId 需要设置的成员id
	 * @throws Exception
	 */
	public final static ITObject setParent(int groupId, int uid, int tagId) throws Exception{
		// Makes tagId a partner under a lock on tagId's key, then on uid's key. tagId must be
		// level 3, not yet a partner, and either parentless or already under uid. When uid is
		// level 1 or 2, the parent becomes the group owner and partnerLev becomes 1. When uid is a
		// level 3 partner, uid becomes the parent and partnerLev is uid's level plus one; for
		// example, uid at partnerLev 2 gives tagId 3.
		log.info("setParent uid:" + uid + " tagId:" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1 = null;
		try {

			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if(tag_bean == null){
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			if(mng == null){
				throw new WebException(1002);
			}

			int mgn_lev = mng.lev;
			int mgn_partner = mng.partnerLev;

			if(mgn_lev == 3 && mgn_partner == 0){
				//无权限操作者只能是收徒员工
				throw new WebException(1024);
			}
			int member_lev = tag_bean.lev;
			if(member_lev < 3){
				//需要更改上级的用户不是员工
				throw new WebException(1010);
			}
			int member_partner = tag_bean.partnerLev;
			if(member_partner > 0){
				//需要操作的伙伴，不能是其他人的伙伴
				throw new WebException(1023);
			}
			int member_parentId = tag_bean.parentId;
			if(member_parentId > 0 && uid != member_parentId){
				throw new WebException(1003);
			}
			GroupBean gb = GroupCache.getGroup(groupId);
			int tag_partner_lev = 1;
			int parent = uid;
			if(mgn_lev < 3){
				parent = gb.owner;//找群主
			}else{
				tag_partner_lev = mgn_partner + 1; //更改
			}
			String sql = String.format("update group_member set parentId = %s,partnerLev=%s WHERE uid = %s and groupId = %s", parent, tag_partner_lev, tagId, groupId);
			// The SQL is queued and the member event published before the Redis fields change, so
			// all three writes carry the same parent and level.
			Utility.evtdb(groupId, 1, sql);

			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			jedis10.hset(tag_key, "parentId", parent + "");
			jedis10.hset(tag_key, "partnerLev", tag_partner_lev + "");
			BaseCache.updateCacheVer(jedis10, tag_key);
			if(mgn_lev == 3){
				// For a level 3 operator, tagId is added to the partner list of every id in uid's
				// parent chain. The chain is requested with true, the variant used where uid
				// itself may need to be covered.
				List<Integer> list = Utility.getMemberParents(jedis10, groupId, uid, true);
				//管理员是普通成员，需要跟新所有父级伙伴列表的缓存
				for(Integer par : list){
					String pl_key = GroupCache.genParListKey(groupId, par);
					jedis10.sadd(pl_key, tagId  + "");
				}
			}

			ITObject resData = TObject.newInstance();
			resData.putInt("parentId", parent);
			resData.putInt("partnerLev", tag_partner_lev);
			return resData;
		} finally {
			if(lock1 != null){
				lock1.unlock(false);
			}
			lock.unlock();
		}

	}

	/**
	 * 设置伙伴积分
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param score
	 * @throws Exception
	 */
	public final static void updateMemberScore(int groupId, int uid, int tagId, int score) throws Exception{
		// Sets a member's score without taking a lock. Levels 1 and 2 may set anyone's score.
		// Level 3 and up must appear in tagId's parent chain, fetched with the false variant, so
		// setting one's own score needs uid in that list as well.
		log.info("updateMemberScore uid:" + uid + " tagId:" + tagId + " score:" + score);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if(tag_bean == null){
			throw new WebException(1002);
		}

		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if(mng_bean == null){
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			//确保操作的级别不比自己高
			if(mng_bean.lev >= 3){//收徒团队的员工
				//团队的员工
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, false);
				if(par_list == null || !par_list.contains(uid)){
					throw new WebException(1014);
				}
			}

			// The field is written under tag_bean.redis_key, while the cache version is bumped for
			// the key built by genKey.
			jedis10.hset(tag_bean.redis_key, "score", score + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally{
			jedis10.close();
		}
	}
	/**
	 * 修改成员的抢单队列id
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param queueid
	 * @throws Exception
	 */
	public final static void updateMemberQueue(int groupId, int uid, int tagId, int queueid) throws Exception{
		// Changes tagId's queue under a lock on tagId's key. tagId must be live (opt 1). uid's key
		// is locked too, unless uid is tagId. Level 2 needs bit 8, and level 3 and up acting on
		// another member must be in tagId's parent chain. An operator with group_ban 1 gets 1025.
		// A partner target passes the queue on to its whole downline.
		log.info("updateMemberQueue uid:" + uid + " tagId:" + tagId + " queue:" + queueid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if(tag_bean == null){
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if(mng_bean == null){
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			lock.lock();
			String member_opt = jedis10.hget(gm_key, "opt");
			if(StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1){
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			try {
				// uid's own record is already locked above when it is the target
				if(uid != tagId) lock1.lock();
				// parseInt throws if uid has no member hash, which ends the call before any write.
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				if(mgn_lev == 2){
					String permission = jedis10.hget(mng_key, "permission");
					if(StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & 8) == 0){
						throw new WebException(1014);
					}
				}else if(mgn_lev >= 3 && uid != tagId){
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					if(par_list == null || !par_list.contains(uid)){
						throw new WebException(1014);
					}
				}
				String group_ban = jedis10.hget(mng_key, "group_ban");
				if(!StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1){
					//禁言后，不能修改抢单库
					throw new WebException(1025);
				}
			}finally{
				lock1.unlock(false);
			}
			jedis10.hset(tag_bean.redis_key, "queueid", queueid + "");//先这样修改
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
			//是否是伙伴
			boolean isPartner = false;
			// The member is loaded again after the write, so partnerLev comes from GroupCache
			// rather than from the bean read at the start.
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if(gmb.partnerLev > 0){
				isPartner = true;
			}
			//如果被操作者是伙伴，则同时修改其所有下属的抢单库
			if(isPartner){
				HashSet<Integer> hashSet = new HashSet<>();
				//添加自己
				hashSet.add(tagId);

				// 递归找下级
				ArrayList<Integer> arrayList = new ArrayList<>();
				arrayList.add(tagId);

				// Breadth-first walk. Each pass queries the children of the previous pass.
				// Utility.getChildParentSql supplies the parent id list for the IN clause, and the
				// query also matches tmpTagId itself, which the set already holds. Each child
				// found gets the same queueid.
				gm_key = GroupMemberCache.genKey(groupId, tagId);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while(!arrayList.isEmpty()){
					ArrayList<Integer> arrayListTemp = new ArrayList<>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for(int i = 0; i < arrayListTemp.size(); i++){
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_ids, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if(tmplist.size() > 0){
							for(int j = 0; j < tmplist.size(); j++){
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if(!hashSet.contains(childId)){
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key, "queueid", queueid +"");//平级之前的数据
									BaseCache.updateCacheVer(jedis10, gm_key);
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}else{
				// gm_key is still tagId's key here, so a non-partner gets only its own queueid
				// written, the same field as above.
				jedis10.hset(gm_key, "queueid", queueid + "");//平级之前的数据
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
		} finally{
			lock.unlock();
		}
	}
	/**
	 * 修改成员的查看权限
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param seeid
	 * @throws Exception
	 */
	public final static void updateMemberSee(int groupId, int uid, int tagId, int seeid) throws Exception{
		// Same permission rule as updateMemberScore, with no lock: levels 1 and 2 pass, and level
		// 3 and up must be in tagId's false-variant parent chain. Only tagId's seeid field is
		// written; its downline is not changed.
		log.info("updateMemberSee uid:" + uid + " tagId:" + tagId + " seeid:" + seeid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if(tag_bean == null){
			throw new WebException(1002);
		}

		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if(mng_bean == null){
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			//确保操作的级别不比自己高
			if(mng_bean.lev >= 3){//收徒团队的员工
				//团队的员工
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, false);
				if(par_list == null || !par_list.contains(uid)){
					throw new WebException(1014);
				}
			}
			jedis10.hset(tag_bean.redis_key, "seeid", seeid + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally{
			jedis10.close();
		}

	}

	/**
	 * 添加血量
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @param self 当操作任务为群主时，是否是管理员自己操作,为ture则只能给自己上下级伙伴添加血量
	 * @return
	 * @throws Exception
	 */
	public final static ITObject updateMemberHp(int groupId, int uid, int tagId, int hp, boolean self, int otherId) throws Exception{
		// Moves hp between operator uid and member tagId under a lock on tagId's key. The Lua
		// script "mgr" does the balance change on both hashes. A positive hp must not push the
		// target past Integer.MAX_VALUE, and a negative hp needs both sides out of any room. On
		// success the SQL is queued, a mail is put in tagId's box and flagged, and daily totals
		// are counted in group1_db9.
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		try {//防止同时修改一个用户的血量
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if(tag_bean == null){
				throw new WebException(1002);
			}
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if(mng_bean == null){
				throw new WebException(1002);
			}
			//扣血检测操作者和被操作者是否在训练
			if(hp < 0){
				//检测操作者是否在训练中[扣血]
				if(GroupRoomService.checkRoom(groupId, uid)){
					throw new WebException(1034);
				}
				//检测被操作者是否在训练中[扣血]
				if(GroupRoomService.checkRoom(groupId, tagId)){
					throw new WebException(1034);
				}
			}
			//是否加钱超出限制
			if(hp > 0){
				// For example, a balance of 2,147,483,000 plus hp 1000 gives 2,147,484,000, which
				// is above 2,147,483,647, so the add is refused with 1. The sum is taken as a long
				// so it cannot wrap.
				int pre_hp = Integer.parseInt(jedis10.hget(tag_key, "hp"));
				if(((long)pre_hp) + hp > Integer.MAX_VALUE){
					throw new WebException(1);
				}
			}

			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;

			// A level 1 target can be changed only by itself. A level 2 target can be changed by a
			// level 1 operator or by itself.
			if(tag_bean.lev == 1){
				//被操作者是群主
				if(uid != tagId){
					throw new WebException(1014);
				}
			}else if(tag_bean.lev == 2){
				//被操作者是合作商
				if(mgn_lev != 1 && uid != tagId){
					throw new WebException(1014);
				}
			}

			if(mgn_lev == 3 && mgn_partner == 0){
				//无权限操作者只能是收徒员工
				throw new WebException(1024);
			}else if(mgn_lev == 2 && (mng_bean.permission & PERMISSION_HP_OPT) == 0){
				//判断合作商加分权限
				throw new WebException(1014);
			}
			// Outside self mode only level 1 may change its own hp. For example, a level 2 admin
			// targeting itself with self false gets 1.
			if(!self && mgn_lev != 1 && uid == tagId){
				//修改自己的血量无效
				throw new WebException(1);
			}

			// Level 3 partners need to be above tagId. The false-variant parent list is used
			// normally and the true variant in self mode.
			if(mgn_lev == 3){//收徒团队的员工
				if(!self){
					//团队的员工
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, false);
					if(par_list == null || !par_list.contains(uid)){
						throw new WebException(1014);
					}
				}else{
					//系统限定，只能修改上下级血量
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					if(par_list == null || !par_list.contains(uid)){
						throw new WebException(1014);
					}
				}
			}

			String lua = MainServer.lua_map.get("mgr");
			// Keys are the operator's and the target's member hashes; the arguments are the signed
			// amount and the operator's level. The script's reply decides what follows: null, a
			// status code, or a list with the new balances.
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_bean.redis_key, tag_key), Arrays.asList(hp + "", mgn_lev + ""));
			//{mhp,thp,result}
			if(obj == null){
				throw new WebException(1);
			}else if(obj instanceof Long){
				Long code = (Long)obj;
				// A Long other than 3 or 4 skips every branch and ends at the final return null,
				// with no SQL, mail or log written.
				if(code == 3){
					throw new WebException(1013);
				}else if(code == 4){
					throw new WebException(1012);
				}
			}else{
				ArrayList<Long> arr = (ArrayList<Long>)obj;
				ITObject resData = TObject.newInstance();
				int mhp = arr.get(0).intValue();
				int thp = arr.get(1).intValue();
				resData.putInt("mhp", mhp);
				resData.putInt("hp", thp);

				//写入数据库
				String sql = String.format("{call sp_update_hp_mgr2(%s,%s,%s,%s,%s,%s,%s,%s)}"
						, groupId, uid, hp, mhp, thp, tagId, mgn_lev, otherId);
				Utility.evtdb(groupId, 2, sql);
				if(!self){
					// The logged amount is divided by 1000, for example 25000 logs as 25.
					log.info("updateMemberHp uid:" + uid + " tagId:" + tagId + " hp:" + (hp/1000) );
				}
				//发送邮箱
				ITObject mail_data = TObject.newInstance();
				mail_data.putInt("mgr_id", uid);

				AccountBean acc = AccountCache.getAccount(uid);
				// AccountCache must hold the operator's account, since its nick and portrait go
				// into the mail.
				mail_data.putString("nick", acc.nick);
				mail_data.putString("headurl", acc.portrait);
				mail_data.putInt("hp", hp);
				mail_data.putInt("type", 1);//用户身份
				// Seconds, used both as the mail's score and inside its JSON. getMailList later
				// drops mails scored more than 864000 seconds (10 days) in the past.
				int time = (int)(System.currentTimeMillis()/1000);
				mail_data.putInt("time", time);

				//放入邮箱
				String mail_key = GroupCache.genMailKey(groupId, tagId);
				jedis10.zadd(mail_key, time, mail_data.toJson());

				//通知邮箱
				String mail_tip_key = GroupCache.genMailTipKey(groupId);
				// Score 1 flags tagId as having unread mail; getMailList and delMailAll set it
				// back to 0.
				jedis10.zadd(mail_tip_key, 1, tagId + "");
				GroupPublisherService.updateMailTipEvt(groupId, tagId);


				//记录日志
				String c_tem = hp > 0 ? "upper" : "sub";

				// Level 1 and 2 operators are counted both in a group-wide key and a per-operator
				// key. Partners have only a per-operator key.
				if(mgn_lev < 3){
					//管理员
					String hp_mgr_key = String.format("g%s:hp_mgr:%s", groupId, c_tem);
					String hp_mgr_id_key = String.format("g%s:hp_mgr:%s:u%s", groupId, c_tem, uid);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try {
						// The absolute value is taken after resData is built, so the reply still
						// holds the signed balances while the counters get a positive amount, for
						// example -3000 counts as 3000.
						hp = Math.abs(hp);
						CountUtil.countLogByDay(hp_mgr_key , hp, jedis9);
						CountUtil.countLogByDay(hp_mgr_id_key , hp, jedis9);
					} finally {
						jedis9.close();
					}
				}else{
					//伙伴
					String hp_par_id_key = String.format("g%s:hp_par:%s:u%s", groupId, c_tem, uid);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try {
						hp = Math.abs(hp);
						CountUtil.countLogByDay(hp_par_id_key , hp, jedis9);
					} finally {
						jedis9.close();
					}
				}
				return resData;

			}
		} finally{
			lock.unlock();
		}
		return null;
	}

	/**
	 * 获取某人的舰队信息
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @return
	 * @throws Exception
	 */
	public final static ITObject getTakeInfo(int groupId, int uid, int tagId) throws Exception{
		// Checks that uid is a member and, at level 3 and up for another member, sits in tagId's
		// parent chain. It then reports tagId's reward_hp balance and how much was taken today and
		// on each of the two previous days.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			//判断uid是否有权限获取
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null){
				throw new WebException(1002);
			}
			if(uid_bean.lev >= 3 && uid != tagId){
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)){
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}

		//获取某人的可领舰队款
		String rhp_key = String.format("g{%s}:m%s:reward_hp", groupId, tagId);
		// A missing reward_hp key reports 0. parseInt throws if the stored value exceeds the int
		// range.
		String r_hp = Redis.use("group1_db10").get(rhp_key);
		int _r_hp = 0;
		if(StringUtil.isNotEmpty(r_hp)){
			_r_hp = Integer.parseInt(r_hp);
		}

		//计算改员工的每日提取日志
		long day_rewad = 0;//当天
		long day_rewad_1 = 0;//一天前
		long day_rewad_2 = 0;//两天前
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try {
			String key = String.format("g%s:hp_reward:m%s", groupId, tagId);
			day_rewad = CountUtil.getCountLogByDay(key, jedis9);


			// The earlier days use keys suffixed with ":d" and the day's start in seconds. If
			// getBeginDay returns B, the keys end in :d(B-86400) and :d(B-172800).
			String day_key_1 = key + ":d" + (DateUtils.getBeginDay() - (1 * 24 * 3600));
			day_rewad_1 = CountUtil.getCountLog(day_key_1, 0, jedis9);

			String day_key_2 = key + ":d" + (DateUtils.getBeginDay() - (2 * 24 * 3600));
			day_rewad_2 = CountUtil.getCountLog(day_key_2, 0, jedis9);
		} finally{
			jedis9.close();
		}

		ITObject resData = TObject.newInstance();
		resData.putLong("total_hp", _r_hp);
		resData.putLong("day_rewad", day_rewad);
		resData.putLong("day_rewad_1", day_rewad_1);
		resData.putLong("day_rewad_2", day_rewad_2);
		return resData;

	}

	/**
	 * 获取我的舰队金矿
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @return
	 * @throws Exception
	 */
	public final static ITObject getBankInfo(int groupId, int uid, int tagId) throws Exception{
		// Same permission check as getTakeInfo. Returns tagId's playable hp and bank_hp from the
		// member hash, each 0 when unset.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			//判断uid是否有权限获取
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null){
				throw new WebException(1002);
			}
			if(uid_bean.lev >= 3 && uid != tagId){
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)){
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}

		//获取某人(tagId)的吨位
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		String r_hp = Redis.use("group1_db10").hget(mng_key, "hp");
		long _r_hp = 0;
		if(StringUtil.isNotEmpty(r_hp)){
			_r_hp = Long.parseLong(r_hp);
		}

		//获取某人(tagId)转移到金库中的吨位
		String b_hp = Redis.use("group1_db10").hget(mng_key, "bank_hp");
		long _b_hp = 0;
		if(StringUtil.isNotEmpty(b_hp)){
			_b_hp = Long.parseLong(b_hp);
		}
		//计算该经理的成员的每日提取日志
		int day_rewad = 0;
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try {
				String key = String.format("g%s:hp_reward:m%s", groupId, tagId);
				day_rewad = CountUtil.getCountLogByDay(key , jedis9);
		} finally{
			jedis9.close();
		}

		ITObject resData = TObject.newInstance();
		resData.putLong("total_hp", _r_hp);
		resData.putLong("bank_hp", _b_hp);
		return resData;
	}

	/**
	 * 提取舰队款
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @throws Exception
	 */
	public final static ITObject takeHp(int groupId, int uid, int tagId, long hp) throws Exception{
		// Moves reward_hp into the member's playable hp. The amount must be 1 to
		// Integer.MAX_VALUE, and the result must still fit an int. A member found by checkRoom is
		// refused with 1034. Runs under a lock on tagId's member key.
		log.info("takeHp uid:" + uid + " tagId:" + tagId + " hp:" + (hp/1000));
		if(hp <= 0){
			throw new WebException(1);
		}
		if(hp > Integer.MAX_VALUE){
			throw new WebException(1047);
		}
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key, jedis10);
		try {
			lock.lock();
			//判断权限
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null){
				throw new WebException(1002);
			}
			if(uid_bean.lev >= 3 && uid != tagId){
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)){
					throw new WebException(1014);
				}
			}

			//判断被提取人是否存在
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, tagId);
			if(mng_bean == null){
				throw new WebException(1002);
			}

			//是否超过拥有舰队款
			String key = String.format("g{%s}:m%s:reward_hp", groupId, tagId);
			String r_hp = jedis10.get(key);
			if(StringUtil.isEmpty(r_hp)){
				throw new WebException(1035);
			}
			// The balance check here is repeated atomically by the script, which answers 3 when
			// the reward balance no longer covers the amount.
			if(Long.parseLong(r_hp) < hp){
				throw new WebException(1035);
			}

			//是否吨位有没超过int上限
			long tag_hp = Long.parseLong(jedis10.hget(mng_key, "hp"));
			if((tag_hp + hp) > Integer.MAX_VALUE){
				throw new WebException(1047);
			}

			//检测被操作者是否在训练中[扣血]
			if(GroupRoomService.checkRoom(groupId, tagId)){
				throw new WebException(1034);
			}

			//划转舰队款到吨位
			String lua = MainServer.lua_map.get("take_hp");
			// Keys are the reward key and the member hash; the single argument is the amount as an
			// int string. The reply list holds the new reward balance first and then the new hp.
			Object obj = jedis10.evalsha(lua, Arrays.asList(key, mng_key), Arrays.asList((int)(hp) + ""));
			if(obj == null){
				throw new WebException(1);
			}else if(obj instanceof Long){
				Long code = (Long)obj;
				if(code == 3){
					throw new WebException(1035);
				}
				// A Long reply other than 3 returns null with nothing written to the database.
				return null;
			}else{
				ArrayList<Long> arr = (ArrayList<Long>)obj;
				int _r_hp = arr.get(0).intValue();
				int mhp = arr.get(1).intValue();
				//write log 落地
				String sql = String.format("{call sp_take_reward_hp(%s,%s,%s,%s)}", groupId, tagId, (int)(hp), mhp);
				Utility.evtdb(groupId, 2, sql);
				sql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", _r_hp, tagId, groupId);
				Utility.evtdb(groupId, 1, sql);
				ITObject resData = TObject.newInstance();
				resData.putInt("hp", mhp);
				resData.putLong("r_hp", _r_hp);
				return resData;
			}
		}finally{
			lock.unlock();
		}
	}

	// 从子队员取分
	public static final void groupTakeHp(int groupId,int uid,int tagId) throws Exception {
		// Takes all reward and bank points of tagId and, for a partner, of its whole downline.
		// Each amount is the full balance read just before the call.
		log.info("groupTakeHp uid:" + uid + " tagId:" + tagId);
		// Runs only while the target's "opt" field is 1. delMember sets it to "2", so a kicked
		// member's points cannot be taken.
		String gm_key = GroupMemberCache.genKey(groupId,tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key,jedis10);
		try {
            // 检查目标队员未被踢除，且操作者为群主
            {
                String  member_opt = jedis10.hget(gm_key,"opt");
                if(StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1){
                    throw new WebException(1002);
                }
                // The operator's own record is locked only long enough to read its level. Only
                // level 1 may take points.
                String mng_key = GroupMemberCache.genKey(groupId,uid);
                RedisLock lock1 = new RedisLock(mng_key,jedis10);
		        try {
                    lock1.lock();
                    int mgn_lev = Integer.parseInt(jedis10.hget(mng_key,"lev"));
                    if (mgn_lev != 1) {
                        throw new WebException(1014);
                    }  
                } finally {
                    lock1.unlock(false);
                } 
            }

			// A partner (partnerLev > 0) has their whole downline emptied too. A plain member only
			// has their own reward and bank points taken.
			boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId,tagId);
            if(gmb.partnerLev > 0) {
                isPartner = true;
            }
            if(isPartner) {
    			HashSet<Integer> hashSet = new HashSet<Integer>();
                hashSet.add(tagId);
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                arrayList.add(tagId);

                // 自己奖励分
    			String key = String.format("g{%s}:m%s:reward_hp", groupId,tagId);
    			String r_hp = jedis10.get(key);
    			if(!StringUtil.isEmpty(r_hp)) {
    				// A failed or refused transfer is swallowed, so one member's failure does not
    				// stop the rest.
    				try{
    					long allRewardHp = Long.parseLong(r_hp);
    					// takeHp runs with uid as operator. uid is level 1 here, so its parent
    					// check is skipped, but its room and balance checks still apply.
    					takeHp(groupId,uid,tagId,allRewardHp);
    				}catch(Exception e){}
    			}

    			// 自己银行分
    			String tag_gm_key = GroupMemberCache.genKey(groupId,tagId);
    			String b_hp = jedis10.hget(tag_gm_key,"bank_hp");
    			if(!StringUtil.isEmpty(b_hp)) {
    				try{
    					long allBankHp = Long.parseLong(b_hp);
    					// takeBankHp applies the same room and balance rules. Its failure is
    					// swallowed in the same way, so the reward transfer above stands even when
    					// this one is refused.
    					takeBankHp(groupId,uid,tagId,allBankHp);
    				}catch(Exception e){}
    			}

                // Breadth-first walk over the downline. Each pass takes the members found in the
                // previous pass and queries their children.
                while(!arrayList.isEmpty()) {
                    ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
                    arrayListTemp.addAll(arrayList);
                    arrayList.clear();
                    for (int i = 0; i < arrayListTemp.size(); i++) {
                        int tmpTagId = arrayListTemp.get(i);
                        String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
                        // The query also returns tmpTagId itself. It is already in hashSet, so it
                        // is skipped.
                        String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_ids, tmpTagId);
                        ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
                        if(tmplist.size() > 0) {
                            for(int j = 0; j < tmplist.size(); j ++) {
                                ITObject tem = tmplist.getTObject(j);
                                int childId = tem.getInt("uid");
                                // hashSet keeps every member visited once, so no member is drained
                                // twice and a cycle in the parent links cannot loop forever.
                                if(!hashSet.contains(childId)) {
                        			String child_key = String.format("g{%s}:m%s:reward_hp", groupId,childId);
                        			String child_hp = jedis10.get(child_key);
                        			if(!StringUtil.isEmpty(child_hp)) {
                        				try{
                        					long allRewardHp = Long.parseLong(child_hp);
                        					takeHp(groupId,uid,childId,allRewardHp);
                        				}catch(Exception e){}
                        			}
                        			// 子队员银行分
                        			String child_tag_gm_key = GroupMemberCache.genKey(groupId,childId);
                        			String child_b_hp = jedis10.hget(child_tag_gm_key,"bank_hp");
                        			if(!StringUtil.isEmpty(child_b_hp)) {
                        				try{
                        					long allBankHp = Long.parseLong(child_b_hp);
                        					takeBankHp(groupId,uid,childId,allBankHp);
                        				}catch(Exception e){}
                        			}

                                    hashSet.add(childId);
                                    arrayList.add(childId);
                                }
                            }
                        }
                    }
                }
            }else {
    			// 子队员奖励分
    			String key = String.format("g{%s}:m%s:reward_hp", groupId,tagId);
    			String r_hp = jedis10.get(key);
    			if(!StringUtil.isEmpty(r_hp)) {
    				try{
    					long allRewardHp = Long.parseLong(r_hp);
    					takeHp(groupId,uid,tagId,allRewardHp);
    				}catch(Exception e){}
    			}
    			// 子队员银行分
    			String tag_gm_key = GroupMemberCache.genKey(groupId,tagId);
    			String b_hp = jedis10.hget(tag_gm_key,"bank_hp");
    			if(!StringUtil.isEmpty(b_hp)) {
    				try{
    					long allBankHp = Long.parseLong(b_hp);
    					takeBankHp(groupId,uid,tagId,allBankHp);
    				}catch(Exception e){}
    			}
            }
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Moves hp from the target's bank into their playable "hp". The caller must be the target,
	 * have a level below 3, or be one of the target's parents.
	 */
	public static final ITObject takeBankHp(int groupId,int uid,int tagId,long hp) throws Exception {
		// The logged amount is divided by 1000, e.g. hp 25000 logs as 25.
		log.info("takeBankHp uid:" + uid + " tagId:" + tagId + " hp:" + hp / 1000);
		// Zero and negative amounts are refused with 1 before any lock is taken.
		if(hp <= 0) throw new WebException(1);
        // hp is later cast to int for the script and the SQL, so it must lie in
        // 1..Integer.MAX_VALUE.
        if(hp > Integer.MAX_VALUE)
            throw new WebException(1047);
		String mng_key = GroupMemberCache.genKey(groupId,tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key,jedis10);
		try {
			lock.lock();
            GroupMemberBean uid_bean = GroupCache.getMember(groupId,uid);
            if(uid_bean == null) throw new WebException(1002);
            // Levels below 3 pass without a parent check. Level 3 and up may act only on
            // themselves or on members below them.
            if(uid_bean.lev >= 3 && uid != tagId){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,tagId,true);
                if(par_list == null || !par_list.contains(uid)){
                    throw new WebException(1014);
                }
            }

			GroupMemberBean mng_bean = GroupCache.getMember(groupId,tagId);
			if(mng_bean == null) throw new WebException(1002);
			String r_hp = jedis10.hget(mng_key,"bank_hp");
			if(StringUtil.isEmpty(r_hp)) {
				throw new WebException(1035);
			}else {
				if(Long.parseLong(r_hp) < hp) {
					throw new WebException(1035);
				}
			}
            long tag_hp = Long.parseLong(jedis10.hget(mng_key,"hp"));
            // The result must still fit an int, e.g. a current hp of Integer.MAX_VALUE - 10 allows
            // at most 10.
            if(tag_hp + hp > Integer.MAX_VALUE){
                throw new WebException(1047);
            }
			// Points are not moved while checkRoom reports the member.
			if(GroupRoomService.checkRoom(groupId,tagId)) {
				throw new WebException(1034);
			}

			String lua = MainServer.lua_map.get("bank_hp");
			// The key list names the member hash twice and then the literal field name "bank_hp".
			// The argument list is the amount and a direction flag: "0" here and "1" in
			// saveBankHp.
			Object obj = jedis10.evalsha(lua,
				Arrays.asList(mng_key,mng_key,"bank_hp"),
				Arrays.asList((int)hp + "","0"));
			if(obj == null){
				throw new WebException(1);
			}
			// A Long reply is a status code rather than balances. Code 3 means too little bank hp;
			// any other code returns null with nothing written to the database.
			if(obj instanceof Long){
				Long code = (Long)obj;
				if(code == 3) {
					throw new WebException(1035);
				}
				return null;
			}
			// The array reply holds the new hp then the new bank_hp. Both are copied to the
			// database below.
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			int mhp = arr.get(0).intValue();
			int b_hp = arr.get(1).intValue();
            // The amount is passed negative here and positive in saveBankHp, so the procedure sees
            // which way the points moved.
            String sql = String.format("{call sp_bank_hp(%s,%s,%s,%s)}",groupId,tagId,-(int)hp,mhp);
			Utility.evtdb(groupId,2,sql);
            sql = String.format("update group_member set bank_hp = %s where uid = %s AND groupId = %s",b_hp,tagId,groupId);
            Utility.evtdb(groupId, 1, sql);
			ITObject resData = TObject.newInstance();
			resData.putInt("hp",mhp);
			resData.putLong("b_hp",b_hp);
			return resData;
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Moves hp from the target's playable "hp" into their bank. It uses the same permission, room
	 * and reply rules as takeBankHp.
	 */
	public static final ITObject saveBankHp(int groupId,int uid,int tagId,long hp) throws Exception {
		// Like takeBankHp but the other way. The member's current hp must cover the amount, or
		// 1035 is thrown. There is no int check on the resulting bank balance.
		log.info("saveBankHp uid:" + uid + " tagId:" + tagId + " hp:" + hp / 1000);
		if(hp <= 0) throw new WebException(1);
        if(hp > Integer.MAX_VALUE)  throw new WebException(1047);
		String mng_key = GroupMemberCache.genKey(groupId,tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key,jedis10);
		try {
			lock.lock();
            GroupMemberBean uid_bean = GroupCache.getMember(groupId,uid);
            if(uid_bean == null) throw new WebException(1002);
            if(uid_bean.lev >= 3 && uid != tagId){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,tagId,true);
                if(par_list == null || !par_list.contains(uid)){
                    throw new WebException(1014);
                }
            }

			GroupMemberBean mng_bean = GroupCache.getMember(groupId,tagId);
			if(mng_bean == null) throw new WebException(1002);
			String cur_hp = jedis10.hget(mng_key,"hp");
			if(StringUtil.isEmpty(cur_hp)) {
				throw new WebException(1035);
			}else {
				if(Long.parseLong(cur_hp) < hp) {
					throw new WebException(1035);
				}
			}
			if(GroupRoomService.checkRoom(groupId,tagId)) {
				throw new WebException(1034);
			}

			String lua = MainServer.lua_map.get("bank_hp");
			// The amount goes to the script as its long text, which fits an int after the range
			// check above. The flag "1" selects the hp-to-bank direction.
			Object obj = jedis10.evalsha(lua,
				Arrays.asList(mng_key,mng_key,"bank_hp"),
				Arrays.asList(hp + "","1"));
			if(obj == null){
				throw new WebException(1);
			}
			if(obj instanceof Long){
				Long code = (Long)obj;
				if(code == 3) {
					throw new WebException(1035);
				}
				return null;
			}
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			// Both balances are kept as longs, and the reply sends them with putLong, where
			// takeBankHp sends hp with putInt.
			long mhp = arr.get(0);
			long b_hp = arr.get(1);

            String sql = String.format("{call sp_bank_hp(%s,%s,%s,%s)}",groupId,tagId,hp,mhp);
			Utility.evtdb(groupId,2,sql);
            sql = String.format("update group_member set bank_hp = %s where uid = %s AND groupId = %s",b_hp,tagId,groupId);
			Utility.evtdb(groupId,1,sql);
			ITObject resData = TObject.newInstance();
			resData.putLong("hp",mhp);
			resData.putLong("b_hp",b_hp);
			return resData;
		}finally {
			lock.unlock();
		}
	}

	// 踢除群员
	public static final void delMember(int groupId,int uid,int tagId) throws Exception {
		// Kicks tagId under a lock on tagId's member key. The target must have zero hp, reward and
		// bank balances, no direct children, and not be in a room. The operator's level must allow
		// the kick. Redis is cleaned first and the SQL row removed last, followed by a kick log
		// entry.
		log.info("delMember uid:" + uid + " tagId" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId,tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		// Level recorded in the kick log. It keeps 3 only if the target lookup fails, and then the
		// lookup throws before the log is written.
		int dellev = 3;
		RedisLock lock = null;
		try {
			lock = new RedisLock(tag_key,jedis10);
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId,tagId);
			if(tag_bean == null) throw new WebException(1002);
			dellev = tag_bean.lev;
			GroupMemberBean mgn = GroupCache.getMember(groupId,uid);
			if(mgn == null) throw new WebException(1002);
			int mgn_lev = mgn.lev;
			int mgn_partner = mgn.partnerLev;
			// A level 3 member may kick only if they are a partner. A level 2 member needs
			// permission bit 1.
			if(mgn_lev == 3 && mgn_partner == 0){
				throw new WebException(1024);
			}
			if(mgn_lev == 2 && (mgn.permission & PERMISSION_DEL_MEMBER) == 0){
				throw new WebException(1014);
			}

			// parseLong throws when the target hash has no hp field, which also blocks the kick.
			long hp = Long.parseLong(jedis10.hget(tag_key,"hp"));
			// Any nonzero balance blocks the kick, negative included.
			if(hp != 0){
				throw new WebException(1015);
			}

			int tag_lev = tag_bean.lev;
			// Managers below level 3 may only kick members with a strictly larger level number.
			if(mgn_lev < 3 && tag_lev <= mgn_lev) {
				throw new WebException(1014);
			}

			// A partner may kick only when group option bit 1 is set, and only their direct
			// children.
			if(mgn_lev == 3 && mgn_partner > 0) {
				GroupBean gb = GroupCache.getGroup(groupId);
				if ((gb.option & 1) == 0) {
					throw new WebException(1014);
				}
				int parentId = tag_bean.parentId;
				if(uid != parentId) {
					throw new WebException(1014);
				}
			}

			// A member found by checkRoom cannot be kicked, with error 1016.
			if(GroupRoomService.checkRoom(groupId,tagId)) {
				throw new WebException(1016);
			}

			int tag_partner = tag_bean.partnerLev;
			// 没有分 但有奖励分
			String rhp_key = String.format("g{%s}:m%s:reward_hp", groupId,tagId);
			String r_hp = jedis10.get(rhp_key);
			// Reward or bank points must be taken first, e.g. through groupTakeHp, before the
			// member can be removed.
			if(StringUtil.isNotEmpty(r_hp) && Long.parseLong(r_hp) > 0) {
				throw new WebException(1036);
			}
			// 没有分 但有银行分
			String b_hp = jedis10.hget(tag_key,"bank_hp");
			if(StringUtil.isNotEmpty(b_hp) && Long.parseLong(b_hp) > 0) {
				throw new WebException(1036);
			}

            // The child count comes from the table, not from Redis lists.
            String sql = String.format("select count(1) count from group_member where groupId =%s and parentId=%s ", groupId, tagId);
            ITArray resultList = DataBase.use().executeQueryByTArray(sql);
			long count = resultList.getTObject(0).getLong("count");
			// A member who still has direct children cannot be removed.
			if(count > 0) {
				throw new WebException(1009);
			}

			// The returned chain can include tagId itself. Its own member and partner lists are
			// deleted outright; every other ancestor only drops tagId from theirs.
			List<Integer> list = Utility.getMemberParents(jedis10,groupId,tagId,true);
			if(list != null){
				for(Integer par:list){
					if(tag_partner > 0){
						String pl_key = GroupCache.genParListKey(groupId,par);
						if(par == tagId){
							jedis10.del(pl_key);
						}else{
							jedis10.srem(pl_key,tagId+"");
						}
					}
					String mlk = GroupCache.genMemberListKey(groupId,par);

					if(par == tagId){
						jedis10.del(mlk);
					}
					else {
						jedis10.srem(mlk, tagId+"");
					}
				}
			} 
			// Marks the member as kicked, which groupTakeHp rejects, and bumps the cache version
			// so cached copies are reloaded.
			jedis10.hset(tag_key,"opt","2");
			BaseCache.updateCacheVer(jedis10,tag_key);
			// The reward key is left to expire after 10 seconds instead of being deleted.
			jedis10.expire(rhp_key,10);

			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			try{
				String g_key = GroupCache.genKey(groupId);
				// gms drops by one, mirroring the increase in addMember and verifyJoinGroup.
				jedis11.hincrBy(g_key,"gms",-1);
				BaseCache.updateCacheVer(jedis11,g_key);

                String key = GroupCache.genGroupsKey(tagId);
                // The group leaves tagId's own list, so it no longer appears in tagId's getGroups.
                jedis11.zrem(key, groupId+"");

				String gp_key = GroupCache.genPidsKey(groupId);
				// Only pids scored 10 to 11 hold reward sets, and tagId is removed from each of
				// the three kinds.
				Set<String> pids = jedis11.zrangeByScore(gp_key,10,11);
				for(String pid : pids){
					String p_reward_key = GroupCache.genRewardKey(groupId,Integer.parseInt(pid));
					jedis10.zrem(p_reward_key,tagId+"");

                    String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId,Integer.parseInt(pid));
                    jedis10.zrem(p_xipai_reward_key,tagId+"");

                    String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId,Integer.parseInt(pid));
                    jedis10.zrem(p_anchou_reward_key,tagId+"");
				}
			}finally{
				jedis11.close();
			}

            // The database row is removed only after every Redis update above has been done.
            sql = String.format("{call sp_del_member(%s,%s)}",groupId,tagId);
            Utility.evtdb(groupId,2,sql);
			// The log records tagId's level as read before the kick.
			delMemberLog(groupId, uid, tagId,dellev);
		}finally {
			if(lock != null) lock.unlock();
		}
	}

	/**
	 * Appends one kick record to the operator's log in group1_db9. It looks up both accounts in
	 * AccountCache and reads the kicked member's total_round through
	 * GroupLogService.getMemberData. The record holds the deletion time in seconds.
	 */
	public static final void delMemberLog(int groupId,int uid,int tagId,int lev) throws Exception{
		AccountBean acc = AccountCache.getAccount(uid);
		int opid = acc.id;
		String opnick = acc.nick;


		AccountBean delacc = AccountCache.getAccount(tagId);
		int delid = delacc.id;
		String delnick = delacc.nick;
		String delPortrait = delacc.portrait;
        

		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITObject obj = new TObject();
        try {
			// getMemberData fills obj, and total_round is read from it on the next line.
			GroupLogService.getMemberData(jedis9,delid,obj,groupId,1, 0,0,true,true);

			int total_round = obj.getInt("total_round");
			long curTimee = System.currentTimeMillis()/1000;

			String groupName = "队员";
			// Levels below 3 are logged as 队长 and all others as 队员.
			if(lev<3) {
				groupName = "队长";
			}else {
				groupName = "队员";
			}

			ITObject userData = TObject.newInstance();
			userData.putInt("id",delid);
			userData.putUtfString("nick",delnick);
			userData.putInt("round",total_round);
			userData.putUtfString("group",groupName);
			userData.putInt("opid",opid);
			userData.putUtfString("opnick", opnick);
			userData.putLong("deltime", curTimee);
			userData.putUtfString("portrait",delPortrait);
			// The log is kept per operator, not per kicked member. lpush puts the newest entry
			// first.
			String gm_key = "kicklog_" + groupId + "_" + uid;
			jedis9.lpush(gm_key,userData.toJson());
        }finally {
            jedis9.close();
        }
	}

	// 踢除玩家日志
	public static final ITArray getKickLog(int groupId, int id,int limit,int num) throws Exception {
		// Returns one page of the kick log kept for id. limit is the start index and num the page
		// size, newest first because entries are pushed to the head. For example, limit 10 and num
		// 10 reads indexes 10 to 19. With limit 0 and num 0 the end index is -1, which Redis reads
		// as the last element, so the whole list is returned.
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray kickLogList = TArray.newInstance();
		try {
			String gm_key = "kicklog_" + groupId+ "_" + id;
			List<String> logs = jedis9.lrange(gm_key, limit,limit + num - 1);
			for(String _log : logs){
				ITObject kickLog = TObject.newFromJsonData(_log);
				kickLogList.addTObject(kickLog);
			}
		}finally {
            jedis9.close();
        }
		return kickLogList;
	}

	/**
	 * Lists the pending applicants from the joins set with id, nick and portrait from
	 * AccountCache. The set is unordered, so the result has no fixed order.
	 */
	public static final ITArray getGroupJoins(int groupId) throws Exception{
		String joins_key = GroupCache.genJoinsKey(groupId);
		Set<String> uids = Redis.use("group1_db11").smembers(joins_key);
		ITArray array = TArray.newInstance();
		for(String tem : uids){
			AccountBean acc = AccountCache.getAccount(Integer.parseInt(tem));
			ITObject obj = TObject.newInstance();
			obj.putInt("id",acc.id);
			obj.putString("nick",acc.nick);
            obj.putString("portrait",acc.portrait);
			array.addTObject(obj);
		}
		return array;
	}
	/**
	 * 查询指定队员去停时间内的总分
	 */
    public static final ITObject getPersonHpTotal(int groupId, int uid,int tagId) throws Exception {
        // Checks that uid is a member and, at level 3 and up for another member, sits in tagId's
        // parent chain. It then returns tagId's downline totals cached for 30 seconds. Runs under
        // a lock on tagId's member key.
        String mng_key = GroupMemberCache.genKey(groupId,tagId);
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock(mng_key,jedis10);
        try {
            lock.lock();
            GroupMemberBean uid_bean = GroupCache.getMember(groupId,uid);
            if(uid_bean == null) throw new WebException(1002);
            if(uid_bean.lev >= 3 && uid!=tagId){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,tagId,true);
                if(par_list == null || !par_list.contains(uid)){
                    throw new WebException(1014);
                }
            }
            return getHpTotal(groupId, tagId, 30);
        }finally {
            lock.unlock();
        }
    }
    /**
     * cacheTime is the number of seconds the rebuilt totals stay cached in getAllHpCache.
     */
    public static final ITObject getHpTotal(int groupId, int uid, int cacheTime) throws Exception {
        GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
        if (gmb == null) throw new WebException(1002);
        // Only partners have a point total here. Anyone else gets error 1024.
        if (gmb.partnerLev == 0) {
            throw new WebException(1024);
        }
        return getAllHpCache(groupId, uid, cacheTime);
    }


	/**
	 * Returns one page of a group's members for uid. limit is the row offset and num the page
	 * size. Totals are only filled on the first page (limit 0).
	 */
	public static final ITObject getMembers(int groupId, int uid, int limit, int num) throws Exception {
		// The first page also carries member_num and hp totals for the caller's scope.
		ITObject result = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban ";
		String order_sql = "ORDER BY lev ASC, join_time DESC";
		GroupCache.getGroup(groupId);
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
		// Levels 1 and 2 see every member of the group. Any other level sees its own row plus its
		// direct children that have partnerLev 0.
		boolean mgr = mgr_gmb.lev < 3;
		String where = "FROM group_member WHERE groupId = " + groupId;
		String count_where = where;
		if (!mgr) {
			// On the first page the caller's own row is prepended, so the offset shifts back by
			// one. For example, offsets 0 and 10 are queried as 0 and 9. The adjusted value is
			// echoed back as "limit".
			if (limit > 0)
				limit--;
			// The counts cover the caller and all direct children. The listed rows leave out
			// children with partnerLev above 0.
			count_where += String.format(" AND (parentId=%s or uid=%s)", uid, uid);
			where += String.format(" and partnerLev=0 AND parentId=%s", uid, uid);
		}
		String limit_sql = String.format("limit %s,%s", limit, num);
		// The page is sorted by level first and then newest join, so owner and admins come before
		// ordinary members.
		sql = String.format("%s %s %s %s", sql, where, order_sql, limit_sql);
		if (limit == 0) {
			// One round trip returns both the count and the summed hp. IFNULL makes an empty scope
			// sum to 0 rather than NULL.
			String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp),0) %s) t_hp1",
					count_where, count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				result.putLong("member_num", obj.getLong("num"));
				// SUM(hp) is read as a double and truncated to a long. hp_num2 is always 0.
				result.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
				result.putLong("hp_num2", 0);
			} else {
				result.putLong("member_num", 0);
				result.putLong("hp_num1", 0);
				result.putLong("hp_num2", 0);
			}
		}

		ITArray members = TArray.newInstance();
		if (!mgr && limit == 0) {
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", uid);
			obj.putInt("join_time", mgr_gmb.join_time);
			obj.putInt("last_time", mgr_gmb.last_time);
			obj.putInt("permission", mgr_gmb.permission);
			obj.putInt("parentId", mgr_gmb.parentId);
			AccountBean acc = AccountCache.getAccount(uid);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			if(mgr_gmb.parentId >0) {
				AccountBean parent_acc = AccountCache.getAccount(mgr_gmb.parentId);
				if (parent_acc != null) {
					obj.putString("parentId_nick", parent_acc.nick);
				} else {
					String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
					if (resultArray.size() == 0) {
						obj.putString("parentId_nick", "");
					} else {
						ITObject userData = resultArray.getTObject(0);
						obj.putString("parentId_nick", userData.getUtfString("nick"));
					}
				}
			}else{
				obj.putString("parentId_nick", "");
			}
			obj.putInt("partnerLev", mgr_gmb.partnerLev);
			obj.putInt("ban", mgr_gmb.ban);
			// The caller's own row is always reported as lev 3, whatever its stored level.
			obj.putInt("lev", 3);
			String ugm_key = GroupMemberCache.genKey(groupId, uid);
			// The live hp comes from the member's Redis hash, not from the table.
			String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
			// parseLong throws when the caller's hash has no hp field.
			obj.putLong("hp", Long.parseLong(hp));
			members.addTObject(obj);
		}

		ITArray arr = DataBase.use().executeQueryByTArray(sql);
		if (arr.size() > 0) {
			for (int i = 0; i < arr.size(); ++i) {
				ITObject obj = arr.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				if (acc != null) {
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				} else {
					obj.putString("nick", "");
					obj.putString("portrait", "");
				}
				// The parent nick comes from the cache first, then from the account table. It is
				// empty when neither has it.
				if(obj.getInt("parentId")>0) {
					AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
					if (parent_acc != null) {
						obj.putString("parentId_nick", parent_acc.nick);
					} else {
						String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
						if (resultArray.size() == 0) {
							obj.putString("parentId_nick", "");
						} else {
							ITObject userData = resultArray.getTObject(0);
							obj.putString("parentId_nick", userData.getUtfString("nick"));
						}
					}
				}else if(mgr_gmb.lev == 1&& uid != obj.getInt("uid")) {
					AccountBean uid_acc = AccountCache.getAccount(uid);
					obj.putInt("parentId", uid);
					obj.putString("parentId_nick", uid_acc.nick);
				}else{
					obj.putString("parentId_nick", "");
				}
				// 获取成员信息
				GroupMemberBean gmb = GroupCache.getMember(groupId, obj.getInt("uid"));
				if (gmb == null) {
					// Removing the row and stepping i back keeps the loop from skipping the row
					// that shifts into slot i.
					arr.del(i);
					i--;
					continue;
				}
				obj.putInt("last_time", gmb.last_time);
				obj.putInt("permission", gmb.permission);
				obj.putInt("score", gmb.score);
				
                String ugm_key = GroupMemberCache.genKey(groupId, obj.getInt("uid"));
                // group_ban is read per row from Redis, since the SQL select does not include it.
                String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
                // Only a stored value of 1 marks the member as banned. A missing or other value
                // gives 0.
                if(!StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban)==1){
                    obj.putInt("group_ban", 1);
                }else{
                    obj.putInt("group_ban", 0);
                }
                
				members.addTObject(obj);
			}
		}
		result.putTArray("members", members);
		result.putInt("limit", limit);
		return result;
	}

	/**
	 * Collects tagId and everyone below it by walking the parentId tree level by level. A
	 * non-partner (partnerLev 0) yields only tagId.
	 */
	public static HashSet<Integer> getMemberAllChildren(int groupId, int tagId) {
		// The walk queries group_member through Utility.getChildParentSql, just as the other tree
		// walks in this file do. GroupCache is read only for tagId's partnerLev.
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		HashSet<Integer> hashSet = new HashSet<Integer>();
		hashSet.add(tagId);
		RedisLock lock = new RedisLock(gm_key,jedis10);
		try {
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if (gmb.partnerLev > 0) {
				isPartner = true;
			}
			if (isPartner) {
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						// getChildParentSql supplies the parent ids for the IN clause, and each
						// row found joins the next pass.
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format(
								"select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,
								child_ids, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								// The set stops members from being revisited, so repeated rows or
								// cycles in parentId cannot loop forever.
								if (!hashSet.contains(childId)) {
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure returns the ids gathered so far, always including tagId.
			return hashSet;
		} finally {
			lock.unlock();
		}
		return hashSet;
	}
	/**
	 * Like getMemberAllChildren, but only partners are expanded further; non-partner children are
	 * included without their own children. The result is a comma list with tagId first and the
	 * rest in set order. For example, tagId 5 with children 7 and 9 gives "5,7,9" or "5,9,7".
	 */
	public static String  getMemberAllChildren2(int groupId, int tagId) {
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		HashSet<Integer> hashSet = new HashSet<Integer>();
		hashSet.add(tagId);
		String list = "";
		RedisLock lock = new RedisLock(gm_key,jedis10);
		try {
			lock.lock();
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if (gmb.partnerLev > 0) {
				isPartner = true;
			}
			if (isPartner) {
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
						// partnerLev is selected so that only partners are walked further, while
						// non-partner children are still added to the set.
						String sql = String.format(
								"select uid,partnerLev from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,
								child_ids, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								int partnerLev = tem.getInt("partnerLev");
								if (!hashSet.contains(childId)) {
									hashSet.add(childId);
									if(partnerLev>0) {
										arrayList.add(childId);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			lock.unlock();
		}
		// Errors are swallowed, so the result always holds at least tagId.
		list = list + "" + tagId;
		// tagId is taken out of the set so it is written only once, at the front.
		hashSet.remove(tagId);
		for (Integer iid : hashSet) {
			list = list + "," +  iid;
		}
		return list ;
	}
	/**
	 * Same result as getMemberAllChildren2, but it runs one query per tree level. The whole
	 * frontier goes into a single IN list, for example "7,9". No Redis lock is taken.
	 */
	public static String  getMemberAllChildren3(int groupId, int tagId) throws Exception {
		HashSet<Integer> hashSet = new HashSet<Integer>();
		hashSet.add(tagId);
		String list = "";
		try {
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if (gmb.partnerLev > 0) {
				isPartner = true;
			}
			String sql = "";
			if (isPartner) {
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				while (!arrayList.isEmpty()) {
					// The frontier ids are joined into one list, for example [7, 9] gives "7,9".
					// The loop ends when a pass finds no partner among the new rows.
					String strParentId = "" + arrayList.get(0);
					for (int i = 1; i < arrayList.size(); i++) {
						strParentId = strParentId + "," + arrayList.get(i);
					}
					arrayList.clear();
					// Unlike getMemberAllChildren2, only parentId is matched here, not the
					// parent's own uid.
					sql = String.format(
							"select uid,partnerLev from group_member where groupId = %s and (parentId in(%s))", groupId,
							strParentId);
					ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
					if (tmplist.size() > 0) {
						for (int j = 0; j < tmplist.size(); j++) {
							ITObject tem = tmplist.getTObject(j);
							int childId = tem.getInt("uid");
							int partnerLev = tem.getInt("partnerLev");
							if (!hashSet.contains(childId)) {
								hashSet.add(childId);
								if(partnerLev>0) {
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are rethrown, so getAllHpCache sees them instead of a partial list.
			throw e;
		}
		list = list + "" + tagId;
		hashSet.remove(tagId);
		for (Integer iid : hashSet) {
			list = list + "," +  iid;
		}
		return list ;
	}
	/**
	 * Returns one page of tagId's members, ordered by hp. Any other level (3 or above) may only
	 * look at tagId when uid appears in tagId's chain of parents.
	 */
	public static final ITObject getMembers_1(int groupId, int uid, int tagId, int online, int type, int limit, int num)
			throws Exception {
		// Besides the members, the result holds otherHp and the totals, always 0, and the adjusted
		// limit.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				// 1002 means uid is not a member of the group; 1014 means uid is not above tagId.
				throw new WebException(1002);
			}
			// 权限检查
			if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid))
					throw new WebException(1014);
			}
		} finally {
			// The connection is released before the heavier queries below.
			jedis10.close();
		}
		ITObject result = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban ";
		// Sorted by hp descending, then earliest join and lowest uid, so ties keep a stable order
		// across pages.
		String order_sql = "ORDER BY hp DESC,join_time,uid ASC";
		GroupCache.getGroup(groupId);
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, tagId);
		// The listing depends on tagId's level, not uid's. A manager tagId (level 1 or 2) sees all
		// members, or owner children and parentless members with type 1. Other members see their
		// direct children.
		boolean mgr = mgr_gmb.lev < 3;
		String where = "FROM group_member WHERE groupId = " + groupId;
		long allOtherHp = 0;
		if (!mgr) {
			if (limit > 0)
				limit--;
			where += String.format("  AND parentId=%s", tagId);
		}else if(type == 1){
			//管理查询队伍类型的，找出总队伍，创建的上级显示到总队伍显示
			GroupBean groupBean = GroupCache.getGroup(groupId);
			where += String.format("  AND (parentId=%s OR parentId = 0)", groupBean.owner);
		}

		// For managers with type 1, the listed rows are the owner's direct children plus members
		// with no parent.
		String limit_sql = String.format("limit %s,%s", limit, num);
		sql = String.format("%s %s %s %s", sql, where, order_sql, limit_sql);
		ITArray members = TArray.newInstance();
		// The first page starts with tagId's own row, online 1, filled from GroupCache,
		// AccountCache and 30 days of stats.
		if (limit == 0) {
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", tagId);
			obj.putInt("join_time", mgr_gmb.join_time);
			obj.putInt("last_time", mgr_gmb.last_time);
			obj.putInt("permission", mgr_gmb.permission);
			obj.putInt("parentId", mgr_gmb.parentId);
			AccountBean acc = AccountCache.getAccount(tagId);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			obj.putInt("online", 1);
			if(mgr_gmb.parentId >0) {
				AccountBean parent_acc = AccountCache.getAccount(mgr_gmb.parentId);
				if (parent_acc != null) {
					obj.putString("parentId_nick", parent_acc.nick);
				} else {
					String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
					if (resultArray.size() == 0) {
						obj.putString("parentId_nick", "");
					} else {
						ITObject userData = resultArray.getTObject(0);
						obj.putString("parentId_nick", userData.getUtfString("nick"));
					}
				}
			}else{
				obj.putString("parentId_nick", "");
			}
			//获取近30天的成员数据
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				// The window runs from 30 days before the end of today to the end of today. For
				// example, 30 × 86400 = 2,592,000 seconds before midnight tonight.
				int endtime = DateUtils.getBeginDay()+86400;
				int begintime = endtime - 86400*30;
				GroupLogService.getMemberData(jedis9, acc.id, obj, groupId,0, begintime, endtime,false,false);
			} finally {
				jedis9.close();
			}
			obj.putInt("partnerLev", mgr_gmb.partnerLev);
			obj.putInt("ban", mgr_gmb.ban);
			obj.putInt("lev", mgr_gmb.lev);
			String ugm_key = GroupMemberCache.genKey(groupId, tagId);
			String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
			// parseLong throws when tagId's hash has no hp field.
			obj.putLong("hp", Long.parseLong(hp));
			members.addTObject(obj);
		}

		log.info("sql:" + sql);
		ITArray arr = DataBase.use().executeQueryByTArray(sql);
		if (arr.size() > 0) {
			for (int i = 0; i < arr.size(); ++i) {
				ITObject obj = arr.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				// 自己不用放在这里，放前面显示
				if (acc != null && (limit != 0 || acc.id != tagId)) {
					if (acc != null) {
						obj.putString("nick", acc.nick);
						obj.putString("portrait", acc.portrait);
					} else {
						obj.putString("nick", "");
						obj.putString("portrait", "");
					}
					if(obj.getInt("parentId")>0) {
						AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
						if (parent_acc != null) {
							obj.putString("parentId_nick", parent_acc.nick);
						} else {
							String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
							ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
							if (resultArray.size() == 0) {
								obj.putString("parentId_nick", "");
							} else {
								ITObject userData = resultArray.getTObject(0);
								obj.putString("parentId_nick", userData.getUtfString("nick"));
							}
						}
					}else if(mgr_gmb.lev < 3) {
						if (obj.getInt("lev")<=2 && tagId != obj.getInt("uid")) {
							AccountBean tag_acc = AccountCache.getAccount(tagId);
							obj.putInt("parentId", tagId);
							obj.putString("parentId_nick", tag_acc.nick);
							log.info("litte mgr uid:"+obj.getInt("uid"));
						}else if(obj.getInt("lev")==3&& tagId != obj.getInt("uid")) {
							AccountBean tag_acc = AccountCache.getAccount(tagId);
							obj.putInt("parentId", tagId);
							obj.putString("parentId_nick", tag_acc.nick);
							log.info("aa litte mgr uid:"+obj.getInt("uid"));
						}
						
					}
					// 获取成员信息
					GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
					if (gmb == null) {
						arr.del(i);
						i--;
						continue;
					}
					obj.putInt("last_time", gmb.last_time);
					obj.putInt("permission", gmb.permission);
					obj.putInt("score", gmb.score);
					obj.putInt("queueid", gmb.queueid);
					obj.putInt("seeid", gmb.seeid);
					
	                String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
	                String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
	                if(!StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban)==1){
	                    obj.putInt("group_ban", 1);
	                }else{
	                    obj.putInt("group_ban", 0);
	                }
					//在线状态
					obj.putInt("online", 1);
					//获取近30天的成员数据
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try {
						int endtime = DateUtils.getBeginDay()+86400;
						int begintime = endtime - 86400*30;
						GroupLogService.getMemberData(jedis9, acc.id, obj, groupId,0, begintime, endtime,false,false);
					} finally {
						jedis9.close();
					}
					members.addTObject(obj);
				}
			}
		}

		// The totals here are always 0. getAllHpCache supplies the real sums.
		result.putLong("otherHp", allOtherHp);
		result.putLong("member_num", 0);
		result.putLong("hp_num1", 0);
		result.putLong("hp_num2", 0);

		result.putTArray("members", members);
		result.putInt("limit", limit);
		return result;
	}
	/**
	 * Returns the count and the summed hp+bank_hp+reward_hp of uid and every member below it. The
	 * result is cached in Redis for cache_time seconds.
	 */
	public static final ITObject getAllHpCache(int groupId,int uid,int cache_time)throws Exception{
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		// Cache keys are the member's key with suffixes :all_temp_hp and :all_temp_total_member in
		// group1_db10.
		String all_temp_hp_key = gm_key+":all_temp_hp";
		String all_temp_member_key = gm_key+":all_temp_total_member";

		String all_temp_hp = Redis.use("group1_db10").get(all_temp_hp_key);
		String all_temp_member = Redis.use("group1_db10").get(all_temp_member_key);
        
		ITObject result = TObject.newInstance();
        // The cache is used only when both keys are present and non-empty. Otherwise both are
        // rebuilt together.
        if(all_temp_hp!=null && !StringUtil.isEmpty(all_temp_hp) && all_temp_member!=null && !StringUtil.isEmpty(all_temp_member)){
            result.putLong("hp", Long.parseLong(all_temp_hp));
            result.putLong("total_member", Long.parseLong(all_temp_member));
        }else{
			result.putLong("hp", 0);
			result.putLong("total_member", 0);

			String where = "FROM group_member WHERE groupId = " + groupId;
			//获取自己的所有下级
			String childSql = GroupService.getMemberAllChildren3(groupId, uid);
			// The IN list always starts with uid, so the count includes uid itself.
			String count_where = String.format(" %s and uid in (%s)", where,childSql);

			String count_sql = String.format(
					"SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",
					count_where, count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				// SUM comes back as a double and is truncated, for example 1234.0 gives 1234.
				long _allHp = obj.getDouble("t_hp1").longValue();
				long _allNum = obj.getLong("num");
				result.putLong("hp", _allHp);
				result.putLong("total_member", _allNum);

				// Both keys get the same expiry so they lapse together. Nothing is cached when the
				// query returns no row.
				Redis.use("group1_db10").set(all_temp_hp_key, "" + _allHp);
				Redis.use("group1_db10").expire(all_temp_hp_key, cache_time);

				Redis.use("group1_db10").set(all_temp_member_key, "" + _allNum);
				Redis.use("group1_db10").expire(all_temp_member_key, cache_time);
			} else {
				result.putLong("hp", 0);
				result.putLong("total_member", 0);
			}
        }           
		
		return result;
	}


	/**
	 * 统计全组（+全组下级）总HP数
	 * 
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMemberCount(int groupId, int uid) throws Exception {
		// Returns member_num and hp_num1 for uid's scope. Managers (level 1 or 2) get the sum of
		// hp+bank_hp+reward_hp over the whole group, queried each time. Others get their downline
		// totals from getAllHpCache, cached for 30 seconds. hp_num2 and otherHp are always 0.
		ITObject resData = TObject.newInstance();
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
		boolean mgr = mgr_gmb.lev < 3;
		String where = "FROM group_member WHERE groupId = " + groupId;
		String count_where = where;
		long allOtherHp = 0L;
		long allHp = 0L;
		if (!mgr) {
			resData.putLong("member_num", 0l);
			resData.putLong("hp_num1", 0l);
			resData.putLong("hp_num2", 0l);
			// For a level 3 member who is not a partner, getAllHpCache still builds the totals,
			// from uid alone.
			ITObject hpCache = getAllHpCache(groupId, uid, 30);
			resData.putLong("member_num", hpCache.getLong("total_member"));
			resData.putLong("hp_num1", hpCache.getLong("hp"));
			resData.putLong("hp_num2", 0l);
		} else {
			String count_sql = String.format(
					"SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1", count_where,
					count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				// allHp is kept only for the log line below, which is written for level 1 callers.
				allHp = obj.getDouble("t_hp1").longValue();
				resData.putLong("member_num", obj.getLong("num"));
				resData.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
				resData.putLong("hp_num2", 0l);
			} else {
				resData.putLong("member_num", 0l);
				resData.putLong("hp_num1", 0l);
				resData.putLong("hp_num2", 0l);
			}
		}
		resData.putLong("otherHp", allOtherHp);
		if (mgr_gmb.lev == 1) {
			log.info("otherHp = " + allOtherHp);
			log.info("allHp = " + allHp);
		}
		return resData;
	}

	/**
	 * 查询组员
	 * 
	 * @param groupId
	 * @param uid
	 * @param queryId
	 * @param tagName
	 * @return
	 * @throws Exception
	 */
	public static final ITObject findMember(int groupId, int uid, int queryId, String tagName) throws Exception {
		// Finds members by id (queryId > 0) or by nick (tagName), or both, with the same fields as
		// getMembers_1. A caller with no stored level is treated as level 3. Kicked (opt 2) or
		// missing members are left out.
		ITObject obj = TObject.newInstance();
		ITArray array = TArray.newInstance();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			// The chain is fetched for queryId even when it is 0, since it is only read inside the
			// queryId branch.
			List<Integer> memberParents = Utility.getMemberParents(jedis10, groupId, queryId, true);
			String ugm_key = GroupMemberCache.genKey(groupId, uid);
			String lev = jedis10.hget(ugm_key, "lev");//查询管理权限
			int _lev = StringUtil.isNotEmpty(lev) ? Integer.parseInt(lev) : 3;//制定权限
			String gm_key = GroupMemberCache.genKey(groupId, queryId);
			Map<String, String> map = null;
			if (queryId > 0) {
				map = jedis10.hgetAll(gm_key);
				if (map.size() != 0 && Integer.parseInt(map.get("opt")) != 2) {
					int parentId = Integer.parseInt(map.get("parentId"));
					// && binds tighter than ||, so this reads _lev != 3 || (parentId != 0 && uid
					// in the chain). Managers see anyone, and level 3 callers only members in
					// their downline.
					if (_lev != 3 || parentId != 0 && memberParents.contains(uid)) {
						ITObject temp = TObject.newInstance();
						temp.putInt("uid", queryId);
						temp.putLong("hp", Long.parseLong(map.get("hp")));
						temp.putInt("join_time", Integer.parseInt(map.get("join_time")));
						temp.putInt("lev", Integer.parseInt(map.get("lev")));
						temp.putInt("parentId", Integer.parseInt(map.get("parentId")));
						// queueid and seeid default to "0" when absent, and the same values are
						// written again further down.
						temp.putInt("queueid", Integer.parseInt(map.get("queueid") == null ? "0" : map.get("queueid")));
						temp.putInt("seeid", Integer.parseInt(map.get("seeid") == null ? "0" : map.get("seeid")));
						if (Integer.parseInt(map.get("parentId")) > 0) {

							AccountBean parent_acc = AccountCache.getAccount(Integer.parseInt(map.get("parentId")));
							if (parent_acc != null) {
								temp.putString("parentId_nick", parent_acc.nick);
							} else {
								String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'",
										Integer.parseInt(map.get("parentId")));
								ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
								if (resultArray.size() == 0) {
									temp.putString("parentId_nick", "");
								} else {
									ITObject userData = resultArray.getTObject(0);
									temp.putString("parentId_nick", userData.getUtfString("nick"));
								}
							}
						} else {
							// A parentless member found by a level 1 caller is shown with the
							// caller as parent.
							if (_lev == 1 && uid != queryId) {
								AccountBean uid_acc = AccountCache.getAccount(uid);
								temp.putInt("parentId", uid);
								temp.putString("parentId_nick", uid_acc.nick);
							} else {
								temp.putString("parentId_nick", "");
							}
						}
						temp.putInt("partnerLev", Integer.parseInt(map.get("partnerLev")));
						temp.putInt("ban", Integer.parseInt(map.get("ban")));
						String group_ban = Redis.use("group1_db10").hget(gm_key, "group_ban");
						if (StringUtil.isEmpty(group_ban) || Integer.parseInt(group_ban) != 1) {
							temp.putInt("group_ban", 0);
						} else {
							temp.putInt("group_ban", 1);
						}
						AccountBean acc = AccountCache.getAccount(queryId);
						temp.putString("nick", acc.nick);
						temp.putString("portrait", acc.portrait);
						String last_time = map.get("last_time");
						temp.putInt("last_time", StringUtil.isNotEmpty(last_time) ? Integer.parseInt(last_time) : 0);
						String permission = map.get("permission");
						temp.putInt("permission", StringUtil.isNotEmpty(permission) ? Integer.parseInt(permission) : 0);
						temp.putInt("queueid", Integer.parseInt(map.get("queueid") == null ? "0" : map.get("queueid")));
						temp.putInt("seeid", Integer.parseInt(map.get("seeid") == null ? "0" : map.get("seeid")));

						Jedis jedis9 = Redis.use("group1_db9").getJedis();
						try {
							int endtime = DateUtils.getBeginDay() + 86400;
							int begintime = endtime - (86400 * 30);
							GroupLogService.getMemberData(jedis9, acc.id, temp, groupId, 0, begintime, endtime, false,
									false);
						} finally {
							jedis9.close();
						}
						array.addTObject(temp);
					}
				}
			}

			if (StringUtil.isNotEmpty(tagName)) {
				// escape quotes and backslashes so the name stays inside the string literal
				String safeTagName = tagName.replace("\\", "\\\\").replace("'", "''");
				String sql = String.format(
						"select id from account as a right join group_member as b on a.id = b.uid and b.groupId =%s where nick like '%%%s%%'",
						groupId, safeTagName);
				ITArray arr = DataBase.use().executeQueryByTArray(sql);
				if (arr.size() > 0) {
					for (int i = 0; i < arr.size(); i++) {
						int tag = arr.getTObject(i).getInt("id");
						// The member already found by id is skipped so it does not appear twice.
						if (queryId > 0 && tag == queryId) {
							continue;
						}
						gm_key = GroupMemberCache.genKey(groupId, tag);
						map = jedis10.hgetAll(gm_key);
						if (map.size() == 0 || Integer.parseInt(map.get("opt")) == 2)
							continue;
						else {
							int parentId = Integer.parseInt(map.get("parentId"));
							// A level 3 caller's name search is narrower than the id search: only
							// direct children (parentId == uid) are listed.
							if (_lev == 3 && (parentId == 0 || parentId != uid)) {
								continue;
							}
						}

						ITObject temp = TObject.newInstance();
						temp.putInt("uid", tag);
						temp.putLong("hp", Long.parseLong(map.get("hp")));
						temp.putInt("join_time", Integer.parseInt(map.get("join_time")));
						temp.putInt("lev", Integer.parseInt(map.get("lev")));
						temp.putInt("parentId", Integer.parseInt(map.get("parentId")));
						temp.putInt("queueid", Integer.parseInt(map.get("queueid") == null ? "0" : map.get("queueid")));
						temp.putInt("seeid", Integer.parseInt(map.get("seeid") == null ? "0" : map.get("seeid")));
						if (Integer.parseInt(map.get("parentId")) > 0) {

							AccountBean parent_acc = AccountCache.getAccount(Integer.parseInt(map.get("parentId")));
							if (parent_acc != null) {
								temp.putString("parentId_nick", parent_acc.nick);
							} else {
								String nick_sql = String.format("SELECT nick FROM account WHERE id ='%d'",
										Integer.parseInt(map.get("parentId")));
								ITArray resultArray = DataBase.use().executeQueryByTArray(nick_sql);
								if (resultArray.size() == 0) {
									temp.putString("parentId_nick", "");
								} else {
									ITObject userData = resultArray.getTObject(0);
									temp.putString("parentId_nick", userData.getUtfString("nick"));
								}
							}
						} else {
							if (_lev == 1 && uid != tag) {
								AccountBean uid_acc = AccountCache.getAccount(uid);
								temp.putInt("parentId", uid);
								temp.putString("parentId_nick", uid_acc.nick);
							} else {
								temp.putString("parentId_nick", "");
							}
						}
						temp.putInt("partnerLev", Integer.parseInt(map.get("partnerLev")));
						temp.putInt("ban", Integer.parseInt(map.get("ban")));
						temp.putInt("queueid", Integer.parseInt(map.get("queueid") == null ? "0" : map.get("queueid")));
						temp.putInt("seeid", Integer.parseInt(map.get("seeid") == null ? "0" : map.get("seeid")));
						AccountBean acc = AccountCache.getAccount(tag);
						temp.putString("nick", acc.nick);
						temp.putString("portrait", acc.portrait);
						String last_time = map.get("last_time");
						temp.putInt("last_time", StringUtil.isNotEmpty(last_time) ? Integer.parseInt(last_time) : 0);
						String permission = map.get("permission");
						temp.putInt("permission", StringUtil.isNotEmpty(permission) ? Integer.parseInt(permission) : 0);
						array.addTObject(temp);
					}
				}
			}
		} finally {
			jedis10.close();
		}
		obj.putTArray("members", array);
		return obj;
	}

	/**
	 * Returns uid, hp, nick and portrait for a live member. A missing hash or opt 2 throws 1002.
	 * parseLong throws if the hp field is absent.
	 */
	public static final ITObject findMember1(int groupId, int uid) throws Exception {
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		Map<String, String> map = Redis.use("group1_db10").hgetAll(gm_key);
		if (map.size() == 0 || Integer.parseInt(map.get("opt")) == 2) {
			throw new WebException(1002);
		} else {
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", uid);
			obj.putLong("hp", Long.parseLong(map.get("hp")));
			AccountBean acc = AccountCache.getAccount(uid);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			return obj;
		}
	}

	/**
	 * 获取小组上级数组
	 * 
	 * @param groupId
	 * @param uid
	 * @return
	 */
	public static final ITArray getMemberParents(int groupId, int uid) {
		// Wraps Utility.getMemberParents into an ITArray; a null list gives an empty array.
		ITArray list = TArray.newInstance();
		List<Integer> t_list = Utility.getMemberParents(groupId, uid);
		if (t_list != null) {
			for (Integer n : t_list) {
				list.addInt(n);
			}
		}
		return list;
	}

	/**
	 * Returns 0 both for a non-member and for a member with no parent, so callers cannot tell the
	 * two apart from the value.
	 */
	public static final int getParents(int groupId, int uid) {
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		if (gmb == null) {
			return 0;
		} else {
			return gmb.parentId;
		}
	}

	/**
	 * 获取合伙人下级
	 * 
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getPartners(int groupId, int uid, int limit, int num, int qid) throws Exception {
		// qid 0 lists uid's direct partner children, and qid > 0 narrows that to one uid. qid
		// equal to uid skips the query and returns only uid's own row, and only for a level 3
		// member on the first page.
		ITObject resData = TObject.newInstance();
		String qid_sql = "";
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		boolean self = (qid == 0 || qid == uid);
		ITArray members = TArray.newInstance();
		if (self && gmb.lev == 3) {
			if (limit == 0) {
				ITObject obj = TObject.newInstance();
				obj.putInt("uid", uid);
				AccountBean acc = AccountCache.getAccount(uid);
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);
				obj.putInt("partnerLev", gmb.partnerLev);
				members.addTObject(obj);
			}
		}

		if (qid != uid) {
			if (qid > 0) {
				qid_sql = "AND uid=" + qid;
			}
			// Only children with partnerLev above 0 are listed; plain members never appear.
			String sql = String.format(
					"SELECT uid,partnerLev FROM group_member where groupId =%s and parentId=%s %s and partnerLev>0 limit %s,%s",
					groupId, uid, qid_sql, limit, num);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if (arr.size() > 0) {
				for (int i = 0; i < arr.size(); i++) {
					ITObject obj = arr.getTObject(i);
					AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
					members.addTObject(obj);
				}
			}
		}
		resData.putTArray("members", members);
		resData.putInt("limit", limit);
		return resData;
	}

	/**
	 * Fills resData for each hp-on play (score 11) with tagId's reward, xipai and anchou values
	 * and the maximum allowed for each. With partnerLev 1 the maximum is the play's own value,
	 * otherwise parentId's value in the same set. Nothing is written when there are no hp-on
	 * plays, parentId is not a member, or a level 3 parentId is not above tagId.
	 */
	public static final void getRewards(int groupId, int parentId, int tagId, int partnerLev, ITObject resData) {
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0d, 11.0d);
		if (pids.size() == 0) {
			return;
		}
		boolean isShowXiPai = false;
		boolean isShowAnChou = false;
		GroupBean gb = GroupCache.getGroup(groupId);
		if (gb != null) {
			// Both flags start true when parentId is the owner; otherwise each turns true once
			// parentId holds a positive value for that kind in any play.
			if (gb.owner == parentId) {
				isShowXiPai = true;
				isShowAnChou = true;
			}
		}
		ITArray arr = TArray.newInstance();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
			if (uid_bean == null) {
				return;
			}
			if (uid_bean.lev >= 3 && parentId != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(parentId)) {
					return;
				}
			}
			for (String str : pids) {
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				if (gpb == null) {
					continue;
				}
				int cur_value = 0;
				int max_value = 0;
				int xipai_cur_value = 0;
				int xipai_max_value = 0;
				int anchou_cur_value = 0;
				int anchou_max_value = 0;
				String p_reward_key = GroupCache.genRewardKey(groupId, pid);
				Double tem = jedis10.zscore(p_reward_key, tagId + "");
				cur_value = tem == null ? 0 : tem.intValue();
				if (partnerLev == 1) {
					max_value = gpb.reward;
				} else {
					tem = jedis10.zscore(p_reward_key, parentId + "");
					max_value = tem == null ? 0 : tem.intValue();
				}
				String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
				Double xipai_tem = jedis10.zscore(p_xipai_reward_key, tagId + "");
				xipai_cur_value = xipai_tem == null ? 0 : xipai_tem.intValue();
				if (partnerLev == 1) {
					xipai_max_value = gpb.xipai_reward;
				} else {
					xipai_tem = jedis10.zscore(p_xipai_reward_key, parentId + "");
					xipai_max_value = xipai_tem == null ? 0 : xipai_tem.intValue();
					// With value type 1, a parent maximum of 100 or more is capped at 100; for
					// example, 150 becomes 100 while 99 stays 99. The main reward maximum is not
					// capped.
					if (gpb.xipai_rewardValueType == 1) {
						if (xipai_max_value > 99) {
							xipai_max_value = 100;
						}
					}
				}

				if (isShowXiPai == false) {
					Double parent_xipai_tem = jedis10.zscore(p_xipai_reward_key, parentId + "");
					int parent_xipai_cur_value = parent_xipai_tem == null ? 0 : parent_xipai_tem.intValue();
					if (parent_xipai_cur_value > 0) {
						isShowXiPai = true;
					}
				}

				String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId, pid);
				Double anchou_tem = jedis10.zscore(p_anchou_reward_key, tagId + "");
				anchou_cur_value = anchou_tem == null ? 0 : anchou_tem.intValue();
				if (partnerLev == 1) {
					anchou_max_value = gpb.anchou_reward;
				} else {
					anchou_tem = jedis10.zscore(p_anchou_reward_key, parentId + "");
					anchou_max_value = anchou_tem == null ? 0 : anchou_tem.intValue();
					if (gpb.anchou_rewardValueType == 1) {
						if (anchou_max_value > 99) {
							anchou_max_value = 100;
						}
					}
				}

				if (isShowAnChou == false) {
					Double parent_anchou_tem = jedis10.zscore(p_anchou_reward_key, parentId + "");
					int parent_anchou_cur_value = parent_anchou_tem == null ? 0 : parent_anchou_tem.intValue();
					if (parent_anchou_cur_value > 0) {
						isShowAnChou = true;
					}
				}

				ITObject obj = TObject.newInstance();
				obj.putInt("pid", pid);
				obj.putInt("rewardType", gpb.rewardType);
				obj.putInt("xipai_rewardType", gpb.xipai_rewardType);
				obj.putInt("cur_value", cur_value);
				obj.putInt("max_value", max_value);
				obj.putInt("xipai_cur_value", xipai_cur_value);
				obj.putInt("xipai_max_value", xipai_max_value);
				obj.putInt("rewardValueType", gpb.rewardValueType);
				obj.putInt("xipai_rewardValueType", gpb.xipai_rewardValueType);
				obj.putInt("anchou_rewardType", gpb.anchou_rewardType);
				obj.putInt("anchou_cur_value", anchou_cur_value);
				obj.putInt("anchou_max_value", anchou_max_value);
				obj.putInt("anchou_rewardValueType", gpb.anchou_rewardValueType);
				arr.addTObject(obj);
			}
		} finally {
			jedis10.close();
		}
		resData.putTArray("rewards", arr);
		resData.putBoolean("showxipai", isShowXiPai);
		resData.putBoolean("showanchou", isShowAnChou);
	}

    /**
     * 设置抽成 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  抽成 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：跳过未设置连庄(maxRound<1)的玩法
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        // All three reward setters share one global lock name, so they run one at a time across
        // all groups.
        log.info("setReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //连庄金额
        int maxRound = 0;
        // maxRound from the selected play is used only in the skip logs below.
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                // The parent check uses the true variant of tagId's chain, as in the hp transfer
                // methods.
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            // A value above the allowed maximum returns 1 before anything is written.
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            // Only lowering the value produces a diff; raising it or keeping it leaves lower
            // members untouched.
            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    // Each member in getChildParentList's list is lowered by diff, floored at 0.
                    // For example, tagId going from 30 to 20 gives diff 10; a member at 25 becomes
                    // 15, one at 10 becomes 0, and one at 8 becomes 0.
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //跳过未设置连庄的玩法
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        if(tempMaxRound < 1){
                            log.info("跳过maxRound:"+maxRound);
                            log.info("跳过tempMaxRound:"+tempMaxRound);
                            log.info("跳过pid:"+strPid);
                            continue;
                        }
                    }
                    // Plays with a different rewardValueType are neither checked nor written.
                    if(gpb.rewardValueType == gpbm.rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            // Second pass: the same skips as the check pass, then the write and the cascade for
            // each matching play.
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //跳过未设置连庄的玩法
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(tempMaxRound < 1){
                        log.info("跳过maxRound:"+maxRound);
                        log.info("跳过tempMaxRound:"+tempMaxRound);
                        log.info("跳过pid:"+strPid);
                        continue;
                    }
                }
                
                if(gpb.rewardValueType == gpbm.rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }else{
                    log.info("玩法规则不一致，跳过pid:"+strPid);
                    continue;
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 设置暗抽 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  暗抽 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：该参数有效（如果是不连庄，不影响连庄，如果是连庄，不影响不连庄）
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setAnChouReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        // Same flow as setReward on the anchou sets and fields: a global lock, the parent check,
        // the maximum check, a cascade when lowering, and the two passes when all is true.
        log.info("setAnChouReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //连庄金额
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genAnChouRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.anchou_reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genAnChouRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        // With isSingle set, only plays on the same side of maxRound 1 as the
                        // selected play are touched. For example, a selected maxRound 1 covers
                        // only plays with maxRound 1, and a selected 3 skips plays with maxRound
                        // 1. The single-play path ignores isSingle.
                        if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                                || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                            continue;
                        }
                    }
                    if(gpb.anchou_rewardValueType == gpbm.anchou_rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.anchou_reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(maxRound == 1 && tempMaxRound != 1//如果当前局是连庄，但是比较的是不连庄，跳过
                            || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                        continue;
                    }
                }
                if(gpb.anchou_rewardValueType == gpbm.anchou_rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genAnChouRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 设置洗牌 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  洗牌 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：该参数有效（如果是不连庄，不影响连庄，如果是连庄，不影响不连庄）
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setXiPaiReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        // Same flow as setAnChouReward on the xipai sets, xipai_reward and xipai_rewardValueType,
        // including the maxRound-1 side rule for isSingle.
        log.info("setXiPaiReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //是否连庄金额
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.xipai_reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                                || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                            continue;
                        }
                    }
                    if(gpb.xipai_rewardValueType == gpbm.xipai_rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.xipai_reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                            || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                        continue;
                    }
                }
                if(gpb.xipai_rewardValueType == gpbm.xipai_rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 群置顶
     * @param groupId
     * @param uid
     * @param top
     * @return 置顶时间（秒），取消置顶时为0
     * @throws Exception
     */
    public final static int topGroup(int groupId, int uid, boolean top) throws Exception {
        // Under a lock on the group hash the group must be live (opt 1). The new score and
        // top_time are the current seconds when topping and 0 when not. The group's score in uid's
        // list decides where getGroups places it.
        String group_key = GroupCache.genKey(groupId);
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        RedisLock lock=new RedisLock(group_key, jedis11);
        try{
            lock.lock();
            String opt = jedis11.hget(group_key, "opt");
            if (StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1) {
                throw new WebException(1018);
            }
            long time = top ? System.currentTimeMillis() / 1000  : 0;

            // zadd overwrites the score of an existing entry, so topping again moves the group
            // back to the front.
            jedis11.zadd(GroupCache.genGroupsKey( uid), time, groupId+"" );
            String gm_key=GroupMemberCache.genKey(groupId, uid);
            Jedis jedis10 = Redis.use("group1_db10").getJedis();
            try{
                jedis10.hset(gm_key, "top_time", time+"");
                BaseCache.updateCacheVer(jedis10, gm_key);
            }finally{
                jedis10.close();
            }
            return (int) time;
        }finally{
            lock.unlock();
        }
    }

    /**
     * 更新群信息 发布服处理
     * @param groupId
     * @param name
     * @param reqData
     * @throws Exception
     */
    public static final void updateGroupInfo(int groupId, String name,ITObject reqData) throws Exception{
        // Copies group settings from reqData into the group hash, queues the name change to SQL,
        // and publishes the update. exit_opt is always written as "0", so after this call
        // exitGroup's exit_opt check passes and only option bit 2 decides. ban is stored as "1" or
        // "0", and the two chat flags as "true" or "false".
        log.info("updateGroupInfo name:"+name+" reqData:"+reqData.toString());
        boolean ban =reqData.getBoolean("ban");
        String notice = reqData.getString("notice");
        int dissolve_opt= reqData.getInt("dissolve_opt");
        int kick_opt =reqData.getInt("kick_opt");
        int ban_apply = reqData.getInt("ban_apply");
        boolean ban_chat1=reqData.getBoolean("ban_chat1");
        boolean ban_chat2 =reqData.getBoolean("ban_chat2");
        int option= reqData.getInt("option");
        int showNum = reqData.getInt("show_num");
        int exit_opt =0;
        String _ban=(ban?1:0)+"";
        // 转义名称中的引号和反斜杠，防止SQL注入
        String sqlName = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
        // The name update is queued before the Redis hash is written.
        String sql=String.format("update groups set name='%s' where id = %s" , sqlName,groupId);
        Utility.evtdb(groupId, 1, sql);

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("notice", name);
        map.put("ban", _ban);
        map.put("dissolve_opt", dissolve_opt+"");
        map.put("kick_opt", kick_opt+"");
        map.put("notice", notice);
        map.put("ban_apply", ban_apply+"");
        map.put("ban_chat1", ban_chat1+"");
        map.put("ban_chat2", ban_chat2+"");
        map.put("exit_opt", exit_opt+"");
        map.put("option", option+"");
        map.put("show_num", showNum + "");

        String key = GroupCache.genKey(groupId);

        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        try{
            jedis11.hmset( key, map);
            BaseCache.updateCacheVer(jedis11, key);
        }finally{
            jedis11.close();
        }
        GroupPublisherService.updateGroupEvt(groupId,name,ban,notice,option,showNum);
    }
		

	// 暂停或继续接受成员
	public static final void banMember(int groupId, int uid, int tagId, int optType, int ban) throws Exception {
		// Suspends or resumes a member. With optType 2 and a partner target, the whole downline is
		// changed too.
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			// The target must exist with opt 1, otherwise 1002.
			String member_opt = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1) {
				throw new WebException(1002);
			}

			// 获取操作人的成员缓存
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			try {
				lock1.lock();
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				// Level 2 needs bit 8 of permission. Level 3 or above may act only on itself or on
				// a member below it. Level 1 passes without a check.
				if (mgn_lev == 2) {
					// 如果是管理，判断是否对成员拥有操作权限
					String permission = jedis10.hget(mng_key, "permission");
					if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN) == 0) {
						// 没有管理权限
						throw new WebException(1014);
					}
				}
				else if (mgn_lev >= 3 && uid != tagId) {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					// 如果待暂停的成员不是你的下级，则没有操作权限
					if (par_list == null || !par_list.contains(uid)) {
						// 没有管理权限
						throw new WebException(1014);
					}
				}
				// An operator whose own team is suspended (group_ban 1) may not suspend others.
				String group_ban = jedis10.hget(mng_key, "group_ban");
				if (!StringUtil.isEmpty(group_ban)) {
					if (Integer.parseInt(group_ban) == 1) {
						throw new WebException(1025);
					}
				}
			}
			finally {
				lock1.unlock(false);
			}

			// The log comes after the permission checks, so only accepted requests reach it.
			log.info("uid:" + uid + " ban_member:" + tagId + " optType:" + optType + " ban:" + ban);
			boolean isPartner = false;

			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			// Only optType 2 on a member with partnerLev above 0 spreads the change down the team.
			if (optType == 2 && gmb.partnerLev > 0) {
				isPartner = true;
			}
			String _ban = ban + "";
			// 成员被暂停的话，则他的团队也被暂停
			if (isPartner) {
				// Breadth-first walk of the downline. hashSet keeps each uid visited once, so a
				// repeated or circular parent link cannot loop forever.
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);

				gm_key = GroupMemberCache.genKey(groupId, tagId);
				// The root is written before the loop with both ban and group_ban, since the walk
				// below writes only uids not yet in the set.
				jedis10.hset(gm_key, "ban", _ban);
				jedis10.hset(gm_key, "group_ban", _ban);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
						// The SQL update also covers tmpTagId itself, while Redis is written below
						// only for uids not yet seen. The root was written before the loop.
						String sql = String.format("update group_member set ban = %s where groupId = %s and (parentId in(%s) or uid = %s)", _ban, groupId, child_ids, tmpTagId);
						Utility.evtdb(groupId, 1, sql);
						sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_ids, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key, "ban", _ban);
									jedis10.hset(gm_key, "group_ban", _ban);
									BaseCache.updateCacheVer(jedis10, gm_key);

									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}

			}
			else {
				// Here gm_key is still the target's key. Only ban is written, and group_ban stays
				// as it was.
				String sql = String.format("update group_member set ban = %s where uid = %s AND groupId = %s", _ban, tagId, groupId);
				Utility.evtdb(groupId, 1, sql);
				jedis10.hset(gm_key, "ban", _ban);
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
		}
		finally {
			lock.unlock();
		}
	}


	// 拉黑、白名单
	public static final void blackMember(int groupId, int uid, int tagId, int optType, int ban, int ban_rate, int ban_value) throws Exception {
		// Blacklists (ban 1) or whitelists (ban 2) a member. Only a level 1 operator may do it.
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		// The member must be live (opt 1), and the operator's level is read under a lock on the
		// operator's key. A partner target with optType 2 also points its downline at its own
		// settings.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			String member_opt = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1) {
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			try {
				lock1.lock();
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				if (mgn_lev != 1) {
					//没有管理权限
					throw new WebException(1014);
				}
			}
			finally {
				lock1.unlock(false);
			}

			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if (optType == 2 && gmb.partnerLev > 0) {
				isPartner = true;
			}
			// 大神只有带特殊标记时才可被拉黑或设白名单
			if (ban != 0 && Redis.use("group1_db1").sismember("gods", Integer.toString(tagId))) {
				String specail = Redis.use("group1_db1").hget("gods_special", Integer.toString(tagId));
				if (StringUtil.isEmpty(specail)) {
					//没有管理权限
					throw new WebException(1014);
				}
				log.info("set gods tagId:" + tagId + " to ban " + ban + " srem gods");
			}
			String _ban = ban + "";
			// 拉黑或者白名单的话，读取全局配置的比例
			if (ban == 1) {
				// The rate from the black_rate hash replaces the passed ban_rate. If the field is
				// missing or not a number, the passed value stays.
				try {
					ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "black"));
				}
				catch (Exception e) {}
			}
			else if (ban == 2) {
				try {
					ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "white"));
				}
				catch (Exception e) {}
			}

			log.info("uid:" + uid + " black_member:" + tagId + " ban:" + ban + " ban_rate:" + ban_rate + " ban_value:" + ban_value);
			// Only the member stores the rate, the limit and a counter reset to 0. A partner's
			// downline just points group_black_key at its key, so all of them share those values.
			gm_key = GroupMemberCache.genKey(groupId, tagId);
			jedis10.hset(gm_key, "black", _ban);
			jedis10.hset(gm_key, "group_black", _ban);
			jedis10.hset(gm_key, "group_black_rate", ban_rate + "");
			jedis10.hset(gm_key, "group_black_key", gm_key);
			jedis10.hset(gm_key, "group_black_max_value", ban_value + "");
			jedis10.hset(gm_key, "group_black_now_value", "0");
			BaseCache.updateCacheVer(jedis10, gm_key);
			// 拉黑或者白名单的话，向下扩散，下级成员都指向该成员的黑名单设置
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);

				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_ids, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									// A god without gods_special keeps its own setting but is
									// still walked, so its downline is reached.
									if (!Redis.use("group1_db1").sismember("gods", Integer.toString(childId))) {
										gm_key = GroupMemberCache.genKey(groupId, childId);
										// Each downline member gets only group_black_key, pointing
										// to the target's hash; its own black fields are not
										// written.
										jedis10.hset(gm_key, "group_black_key", GroupMemberCache.genKey(groupId, tagId));
										BaseCache.updateCacheVer(jedis10, gm_key);
									}
									else {
										String specail = Redis.use("group1_db1").hget("gods_special", Integer.toString(childId));
										if (!StringUtil.isEmpty(specail)) {
											log.info("set gods childId:" + childId + " to ban " + ban + " srem gods");
											gm_key = GroupMemberCache.genKey(groupId, childId);
											jedis10.hset(gm_key, "group_black_key", GroupMemberCache.genKey(groupId, tagId));
											BaseCache.updateCacheVer(jedis10, gm_key);
										}
									}

									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}

			}
		}
		finally {
			lock.unlock();
		}
	}


	// 暂停或继续接受房间
	public static final void banPlay(int groupId, int pid, int ban) throws Exception {
		log.info("banPlay pid:" + pid + " ban:" + ban);
		String p_key = GroupCache.genPlayKey(groupId, pid);
		// The ban field is written on the play hash only; member hashes are not changed.
		Redis.use("group1_db11").hset(p_key, "ban", ban + "");
		// Bumping cache_ver lets readers of the play hash see that it changed.
		Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
	}

	// 设定房间精选或者不精选
	public static final void markPlay(int groupId, int pid, int mark) throws Exception {
		// Sets the play's mark field; getMarkedPlayCount counts plays whose mark is 1.
		String p_key = GroupCache.genPlayKey(groupId, pid);
		Redis.use("group1_db11").hset(p_key, "mark", mark + "");
		Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
	}

	public static final int getMarkedPlayCount(int groupId) throws Exception {
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		int count = 0;
		try {
			String gpids_key = GroupCache.genPidsKey(groupId);
			// Scores 10 and 11 mark plays in use (10 + hpOnOff in addPlay), while free pids sit at
			// 20 and above. A play without a mark field is not counted.
			Set<String> pids = jedis11.zrangeByScore(gpids_key, 10d, 11d);

			String key = "g{" + groupId + "}:play:";

			for (String tem : pids) {
				String gp_key = key + tem;
				String str = Redis.use("group1_db11").hget(gp_key, "mark");
				if (str != null) {
					int val = Integer.parseInt(str);
					if (val == 1) {
						++count;
					}
				}
			}
		}
		finally {
			jedis11.close();
		}
		return count;
	}


	/**
	 * opt 1 promotes level 3 to 2, and opt 2 demotes 2 to 3. Any other pair, including level 1,
	 * throws 1.
	 */
	public static final ITObject updateMemberMgr(int groupId, int tagId, int opt) throws Exception {
		log.info("updateMemberMgr tagId:" + tagId + " opt:" + opt);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			String member_opt = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1) {
				throw new WebException(1002);
			}
			// parseInt throws when the lev field is missing.
			int clev = Integer.parseInt(jedis10.hget(gm_key, "lev"));
			if (opt == 1 && clev == 3) {
				// 不可为代理
				int partnerLev = Integer.parseInt(jedis10.hget(gm_key, "partnerLev"));
				// Partners cannot be promoted, with 1023.
				if (partnerLev > 0) {
					throw new WebException(1023);
				}
				// 不可有上级父母
				int member_parentId = Integer.parseInt(jedis10.hget(gm_key, "parentId"));
				// A member with a parent cannot be promoted to admin.
				if (member_parentId > 0) {
					throw new WebException(1003);
				}
				clev = 2;
			}
			else if (opt == 2 && clev == 2) {
				clev = 3;
			}
			else {
				throw new WebException(1);
			}
			// The SQL and the member event are sent before the Redis level changes.
			String sql = String.format("update group_member set lev = %s where uid = %s AND groupId = %s", clev, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			// 通知成员更新
			GroupPublisherService.updateMemberEvt(groupId, tagId, 2, clev);
			jedis10.hset(gm_key, "lev", clev + "");
			BaseCache.updateCacheVer(jedis10, gm_key);

			int permission = 0;
			// 设置管理权限
			if (clev == 2) {
				// 31 sets the low five bits, and 31 & 8 = 8, so a new admin passes the bit 8 check
				// in banMember. A demotion writes 0.
				permission = 31;

				jedis10.hset(gm_key, "permission", permission + "");
			}
			else {
				jedis10.hset(gm_key, "permission", permission + "");
			}

			ITObject resData = TObject.newInstance();
			resData.putInt("permission", permission);
			return resData;

		}
		finally {
			lock.unlock();
		}

	}

	// 创建玩法
	public static final ITObject addPlay(int groupId, int gameId, String name, int deskId, ITObject config, ITObject hpData, int hpOnOff) throws Exception {
		// Gives a free pid to a new play and writes its hash. The pid becomes in use with score 10
		// + hpOnOff. Each partnerLev 1 member gets reward entries copied from the other hp-on
		// plays, and an add event is published. The pick runs under a lock on the pids set.
		log.info("addPlay gameId:" + gameId + " name:" + name + " config:" + config + " hpData:" + hpData + " hpOnOff:" + hpOnOff);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		RedisLock lock = null;
		try {
			String gp_key = GroupCache.genPidsKey(groupId);
			long time = System.currentTimeMillis();
			// Free pids have a score from 20 up to the current millis. The count is a quick check
			// before locking, and the pick is repeated under the lock because another call may
			// have taken it.
			long free_num = jedis11.zcount(gp_key, 20d, time);
			// 找到并分配一个空闲的房间号
			if (free_num == 0) {
				// The connection is closed here because the lock, which is still null, is never
				// reached. The finally block skips unlock and closes only jedis9.
				jedis11.close();
				throw new WebException(1004);
			}
			lock = new RedisLock(gp_key, jedis11);
			lock.lock();
			// Takes the single lowest-scored free pid.
			Set<String> pids = jedis11.zrangeByScore(gp_key, 20d, time, 0, 1);
			if (pids.size() == 0) {
				throw new WebException(1004);
			}

			int pid = 0;
			for (String tem : pids) {
				pid = Integer.parseInt(tem);
				break;
			}
			GameBean gb = GameCache.getGame(gameId);
			// maxPlayers defaults to the game's own value when config does not set it.
			int maxPlayers = gb.maxPlayers;
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			int opt = config.getInt("opt");
			// Throws if game:<gameId> has no opt<opt> field.
			int maxRound = getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			log.info("addPlay() maxRound="+maxRound);
			
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);

			// 获取每回合x积分，重置开始
			int rewardType = hpData.getInt("rewards_type");
			int rewardValueType = hpData.getInt("rewardValueType");

			int xipai_rewardType = 1;
			if (hpData.containsKey("xipai_rewardType")) {
				xipai_rewardType = hpData.getInt("xipai_rewardType");
			}
			int anchou_rewardType = 1;
			if (hpData.containsKey("anchou_rewardType")) {
				anchou_rewardType = hpData.getInt("anchou_rewardType");
			}

			int xipai_rewardValueType = 1;
			if (hpData.containsKey("xipai_rewardValueType")) {
				xipai_rewardValueType = hpData.getInt("xipai_rewardValueType");
			}
			int anchou_rewardValueType = 1;
			if (hpData.containsKey("anchou_rewardValueType")) {
				anchou_rewardValueType = hpData.getInt("anchou_rewardValueType");
			}

			int reward = hpData.getInt("rewards_val");
			// With no value given, xipai and anchou rewards default to 1000000 here, while
			// updatePlay defaults them to 0. Type fields default to 1 here and to 0 there.
			int xipai_reward = 1000000;
			if (hpData.containsKey("xipai_rewards_val")) {
				xipai_reward = hpData.getInt("xipai_rewards_val");
			}
			int anchou_reward = 1000000;
			if (hpData.containsKey("anchou_rewards_val")) {
				anchou_reward = hpData.getInt("anchou_rewards_val");
			}

			int robot_room = 0;
			if (hpData.containsKey("robot_room")) {
				robot_room = hpData.getInt("robot_room");
			}

			// Reward fields are taken out so they are stored as their own hash fields and not in
			// the hpData JSON. robot_room and times stay in it.
			hpData.remove("rewards_type");
			hpData.remove("rewards_val");
			hpData.remove("rewardValueType");
			hpData.remove("xipai_rewards_val");
			hpData.remove("xipai_rewardType");
			hpData.remove("xipai_rewardValueType");
			hpData.remove("anchou_rewards_val");
			hpData.remove("anchou_rewardType");
			hpData.remove("anchou_rewardValueType");
			// 清除该玩法的统计缓存
			jedis9.del(String.format("g%s:diamo_cost:p%s", groupId, pid));
			jedis9.del(String.format("g%s:valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:no_valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:round:p%s", groupId, pid));

			// 获取每回合x积分，重置结束

			int hp_times = hpData.getInt("times");

			String config_json = config.toJson();
			String hpData_json = hpData.toJson();

			String p_key = GroupCache.genPlayKey(groupId, pid);
			Map<String, String> redis_map = playToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json, hpOnOff, hp_times, reward, rewardType,
					rewardValueType, xipai_reward, xipai_rewardType, xipai_rewardValueType, anchou_reward, anchou_rewardType, anchou_rewardValueType, robot_room);
			redis_map.put("opt", "1");
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			// Score 10 + hpOnOff moves the pid out of the free range: 10 when off, 11 when on.
			jedis11.zadd(gp_key, 10 + hpOnOff, pid + "");

			// Only hp-on plays (score 11) are compared below.
			pids = jedis11.zrangeByScore(gp_key, 11d, 11d);
			pids.remove(pid);

			// Only top-level partners (partnerLev 1) get entries in the new play's three reward
			// sets, with the shared value or 0.
			String sql = String.format("SELECT uid FROM group_member where groupId =%s and partnerLev = 1", groupId);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if (arr.size() > 0) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
					for (int i = 0; i < arr.size(); i++) {
						ITObject obj = arr.getTObject(i);
						int tem_id = obj.getInt("uid");
						int sameValue = 0;
						int xipai_sameValue = 0;
						int anchou_sameValue = 0;
						Iterator<String> iterator = pids.iterator();
						while (iterator.hasNext()) {
							int indexPid = Integer.parseInt(iterator.next());
							// Skips the new play itself, so it is never compared with its own
							// empty rewards.
							if (indexPid == pid) {
								continue;
							}
							GroupPlayBean gpb = GroupCache.getPlay(groupId, indexPid);
							if (gpb.rewardValueType == rewardValueType) {
								String p_reward_key = GroupCache.genRewardKey(groupId, indexPid);
								Double tem = jedis10.zscore(p_reward_key, tem_id + "");
								int value = tem == null ? 0 : tem.intValue();
								// For each partner, the new play copies the reward value that all
								// other hp-on plays of the same value type share, otherwise 0.
								// Zero counts as unset: 5,5 gives 5; 0,5 gives 5; 5,7 gives 0.
								if (sameValue == 0) {
									sameValue = value;
								}
								else if (sameValue != value) {
									sameValue = 0;
									// A mismatch in any of the three kinds ends the scan for all
									// three, so the other two keep what they had found so far.
									break;
								}
							}
							if (gpb.xipai_rewardValueType == xipai_rewardValueType) {
								String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, indexPid);
								Double tem = jedis10.zscore(p_reward_key, tem_id + "");
								int value = tem == null ? 0 : tem.intValue();
								if (xipai_sameValue == 0) {
									xipai_sameValue = value;
								}
								else if (xipai_sameValue != value) {
									xipai_sameValue = 0;
									break;
								}
							}
							if (gpb.anchou_rewardValueType == anchou_rewardValueType) {
								String p_reward_key = GroupCache.genAnChouRewardKey(groupId, indexPid);
								Double tem = jedis10.zscore(p_reward_key, tem_id + "");
								int value = tem == null ? 0 : tem.intValue();
								if (anchou_sameValue == 0) {
									anchou_sameValue = value;
								}
								else if (anchou_sameValue != value) {
									anchou_sameValue = 0;
									break;
								}
							}
						}

						String p_reward_key = GroupCache.genRewardKey(groupId, pid);
						jedis10.zadd(p_reward_key, sameValue, tem_id + "");
						String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
						jedis10.zadd(p_xipai_reward_key, xipai_sameValue, tem_id + "");
						String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId, pid);
						jedis10.zadd(p_anchou_reward_key, anchou_sameValue, tem_id + "");
					}
				}
				finally {
					jedis10.close();
				}
			}

			// The event is published after Redis is updated, so listeners read the new play hash.
			GroupPublisherService.addPlayEvt(groupId, pid);
			ITObject obj = TObject.newInstance();
			obj.putInt("pid", pid);
			obj.putInt("maxPlayers", maxPlayers);
			obj.putInt("maxRound", maxRound);
			return obj;
		}
		finally {
			if (lock != null) {
				lock.unlock();
			}
			jedis9.close();
		}
	}

	/**
	 * Reads the opt<opt> field of the game:<gameId> hash in group1_db1. For example, opt 2 reads
	 * field opt2. addPlay and updatePlay store the result as maxRound.
	 */
	public static final int getMaxRound(int gameId, int opt) throws Exception {
		int maxRound = 0;
		
		Jedis jedis1= Redis.use("group1_db1").getJedis();
		try {
			String val = jedis1.hget("game:"+gameId, "opt"+opt);
			// Integer.parseInt throws NumberFormatException when the field is missing, so a
			// missing config fails the caller.
			maxRound = Integer.parseInt(val);
		} finally {
			jedis1.close();
		}
		
		return maxRound;
	}

	
	/**
	 * Frees pid. Rooms for the pid have scores pid*10000+1000 to pid*10000+9999, for example
	 * 121000 to 129999 for pid 12. A room that checkRoom reports and checkFakeRoom does not stops
	 * the delete with 1029; every other room entry is removed. Then the reward sets, stats and
	 * play flag are cleared and the pid is put back among the free slots.
	 */
	public static final int delPlay(int groupId, int pid) throws Exception {
		log.info("delPlay pid:" + pid);
		
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		int min_value = pid * 10000 + 1000;
		int max_value = pid * 10000 + 9999;
		String grooms_key = GroupCache.genRoomsKey(groupId);
		Set<String> rooms = jedis11.zrevrangeByScore(grooms_key, max_value, min_value);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			for (String room : rooms) {
				boolean check = GroupRoomService.checkRoom(room, jedis0);
				if (!check) {
					jedis11.zrem(grooms_key, room);
				} else {
					//校验是否真的在房间中
					check = GroupRoomService.checkFakeRoom(room, jedis0);
					if (!check) {
						jedis11.close();
						// Entries removed before this point stay removed, and nothing else is
						// changed when 1029 is returned.
						return 1029;
					}
					jedis11.zrem(grooms_key, room);
				}
			}
		} finally {
			jedis0.close();
		}
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			// The three reward sets are deleted before the pid lock is taken.
			String p_reward_key = GroupCache.genRewardKey(groupId, pid);
			String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
			String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId, pid);
			jedis10.del(p_reward_key);
			jedis10.del(p_xipai_reward_key);
			jedis10.del(p_anchou_reward_key);
		} finally {
			jedis10.close();
		}

		String gp_key = GroupCache.genPidsKey(groupId);
		String p_key = GroupCache.genPlayKey(groupId, pid);
		RedisLock lock = new RedisLock(gp_key, jedis11);
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		
		try {
			lock.lock();
			
			jedis9.del(String.format("g%s:diamo_cost:p%s", groupId, pid));
			jedis9.del(String.format("g%s:valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:no_valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:round:p%s", groupId, pid));
			
			jedis11.hset(p_key, "opt", "2");
			jedis11.hincrBy(p_key, "cache_ver", 1);
			long time = System.currentTimeMillis()/1000;
			// The pid's score becomes the current seconds, far above 20, so addPlay sees it as
			// free again. Its lowest-score pick gives older free pids out first.
			jedis11.zadd(gp_key, time, pid + "");
			
			GroupPublisherService.delPlayEvt(groupId, pid);
		} finally {
			lock.unlock();
			jedis9.close();
		}
		
		return 0;
	}
	
	/**
	 * Rewrites an existing play under a lock on its hash and rescores it to 10 + hpOnOff. Room
	 * entries that checkRoom does not report are removed first, but no room blocks the update. The
	 * changed config, now with maxPlayers, pid and maxRound, is returned.
	 */
	public static final ITObject updatePlay(int groupId, int pid, int gameId, String name, int deskId, ITObject config, ITObject hpData, int hpOnOff) throws Exception {
		log.info("updatePlay pid:" + pid + " gameId:" + gameId + " name:" + name + " config:" + config + " hpData:" + hpData + " hpOnOff:" + hpOnOff);
		
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		int min_value = pid * 10000 + 1000;
		int max_value = pid * 10000 + 9999;
		String grooms_key = GroupCache.genRoomsKey(groupId);
		Set<String> rooms = jedis11.zrevrangeByScore(grooms_key, max_value, min_value);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			for (String room : rooms) {
				boolean check = GroupRoomService.checkRoom(room, jedis0);
				if (!check) {
					jedis11.zrem(grooms_key, room);
				}
			}
		} finally {
			jedis0.close();
		}
		
		String p_key = GroupCache.genPlayKey(groupId, pid);
		RedisLock lock = new RedisLock(p_key, jedis11);
		
		try {
			lock.lock();
			GameBean gb = GameCache.getGame(gameId);
			int maxPlayers = gb.maxPlayers;
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);
			
			int rewardType = hpData.getInt("rewards_type");
			int rewardValueType = hpData.getInt("rewardValueType");
			
			int xipai_rewardType = 0;
			if (hpData.containsKey("xipai_rewardType")) {
				xipai_rewardType = hpData.getInt("xipai_rewardType");
			}
			int anchou_rewardType = 0; 
			if(hpData.containsKey("anchou_rewardType")) {
				anchou_rewardType = hpData.getInt("anchou_rewardType");
			}
			
			int xipai_rewardValueType = 0; 
			if(hpData.containsKey("xipai_rewardValueType")) {
				xipai_rewardValueType = hpData.getInt("xipai_rewardValueType");
			}
			
			int anchou_rewardValueType = 0; 
			if(hpData.containsKey("anchou_rewardValueType")) {
				anchou_rewardValueType = hpData.getInt("anchou_rewardValueType");
			}
			
			
			int reward = hpData.getInt("rewards_val");
			int xipai_reward = 0;
			if(hpData.containsKey("xipai_rewards_val")) {
				xipai_reward = hpData.getInt("xipai_rewards_val");
			}
			int anchou_reward = 0;
			if (hpData.containsKey("anchou_rewards_val")) {
				anchou_reward = hpData.getInt("anchou_rewards_val");
			}
			
			int robot_room = 0;
			if (hpData.containsKey("robot_room")) {
				robot_room = hpData.getInt("robot_room");
			}
			
			hpData.remove("rewards_type");
			hpData.remove("rewards_val");
			hpData.remove("xipai_rewards_val");
			hpData.remove("anchou_rewards_val");
			hpData.remove("rewardValueType");
			hpData.remove("xipai_rewardType");
			hpData.remove("anchou_rewardType");
			hpData.remove("xipai_rewardValueType");
			hpData.remove("anchou_rewardValueType");
			
			
			//生成最大局数
			int hp_times = hpData.getInt("times");
			int opt = config.getInt("opt");
			int maxRound = GroupService.getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			// Unlike addPlay, maxRound is also put into config, so the stored config JSON and the
			// returned object carry it.
			config.putInt("maxRound", maxRound);
			
			String config_json = config.toJson();
			String hpData_json = hpData.toJson();
			
			Map<String, String> redis_map = playToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json, hpOnOff, hp_times, reward, rewardType, rewardValueType, xipai_reward, xipai_rewardType, xipai_rewardValueType, anchou_reward,anchou_rewardType,anchou_rewardValueType, robot_room);
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			
			String gp_key = GroupCache.genPidsKey(groupId);
			// A change of hpOnOff moves the pid between scores 10 and 11, which decides whether
			// the reward methods include it.
			jedis11.zadd(gp_key, 10+hpOnOff, pid + "");
			
			GroupPublisherService.updatePlayEvt(groupId, pid);
		} finally {
			lock.unlock();
		}
		
		return config;
	}
	
	/**
	 * Puts a parentless, non-partner level 3 member under partner parId. Only parentId changes, in
	 * SQL and Redis; partnerLev stays 0 and no partner lists are touched. tagId's key is locked,
	 * then parId's.
	 */
	public static final void distributeMember(int groupId, int parId, int tagId) throws Exception {
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = null;
		RedisLock lock1 = null;
		try {
			//校验身份
			lock = new RedisLock(tag_key, jedis10);
			lock.lock();
			
			String par_key = GroupMemberCache.genKey(groupId, parId);
			lock1 = new RedisLock(par_key, jedis10);
			lock1.lock();
			
			// parseInt throws when parId has no member hash.
			int par_partner = Integer.parseInt(jedis10.hget(par_key, "partnerLev"));
			if (par_partner == 0) {
				throw new WebException(1024);
			}
			String member_opt = jedis10.hget(tag_key, "opt");
			if (StringUtil.isEmpty(member_opt) || !member_opt.equals("1")) {
				throw new WebException(1002);
			}
			
			int member_lev = Integer.parseInt(jedis10.hget(tag_key, "lev"));
			if (member_lev < 3) {
				throw new WebException(1010);
			}
			
			int member_partner = Integer.parseInt(jedis10.hget(tag_key, "partnerLev"));
			if (member_partner > 0) {
				throw new WebException(1023);
			}
			
			int member_parentId = Integer.parseInt(jedis10.hget(tag_key, "parentId"));
			if (member_parentId > 0) {
				throw new WebException(1003);
			}
			
			String sql = String.format("update group_member set parentId = %s WHERE uid = %s and groupId = %s", parId, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			
			jedis10.hset(tag_key, "parentId", parId+"");
			
			BaseCache.updateCacheVer(jedis10, tag_key);
		} finally {
			if (lock != null) {
				lock.unlock(false);
			}
			if (lock1 != null) {
				lock1.unlock();
			}
		}
	}
	
	/**
	 * Lists partners or children for tagId. A level 3 uid must be in tagId's parent chain, even
	 * when uid is tagId. A manager tagId (level below 3) lists all partnerLev 1 members; otherwise
	 * tagId's direct children are listed, all of them when diff is true and only partners when it
	 * is false. simpleAll 0 pages the rows and adds hp, level, partnerLev, autoscore, child count,
	 * portrait and score; any other value returns uid and nick for every row.
	 */
	public static final ITObject getPartnerInfos(int groupId, int uid, int tagId, int limit, int num, int simpleAll, boolean diff) throws Exception {
		Jedis jedis10_1 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);
			}
			if (uid_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10_1, groupId, tagId, true);
				
				if(par_list == null ||!par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}			
		} finally {
			jedis10_1.close();
		}
		
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		String _strLevs = Redis.use("group1_db10").hget(gm_key, "lev");
		
		boolean mgr = (StringUtil.isNotEmpty(_strLevs) && Integer.parseInt(_strLevs) < 3);
		
		ITArray list = null;
		String limitSql = "";
		String paramSql = "";
		if (simpleAll == 0) {
			limitSql = String.format("limit %s,%s", limit, num);
			// total counts each row's direct children with a subquery.
			paramSql = String.format("SELECT A.uid,A.hp,A.lev,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total", groupId);
		} 
		else {			
			paramSql = "SELECT A.uid";
		}
		if (mgr) {//管理员直接找合伙人
			String sql = String.format("%s FROM group_member AS A where A.groupId= %s and A.partnerLev=1 %s", paramSql, groupId, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		} else {
			if (diff) {
				String sql = String.format("%s FROM group_member AS A where A.groupId= %s and A.parentId=%s %s", paramSql, groupId, tagId,limitSql);
				list = DataBase.use().executeQueryByTArray(sql);
			} else {
				String sql = String.format("%s FROM group_member AS A where A.groupId= %s and A.parentId=%s AND partnerLev >0 %s", paramSql, groupId, tagId,limitSql);
				list = DataBase.use().executeQueryByTArray(sql);
			}
			
		}
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject obj = list.getTObject(i);
				int tagUid = obj.getInt("uid");
				AccountBean acc = AccountCache.getAccount(tagUid);
				obj.putString("nick", acc.nick);
				if (simpleAll != 0) {
					continue;
				}
				obj.putString("portrait", acc.portrait);
				
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				int score = 0;
				if (gmb != null) {
					score = gmb.score;
				}
				obj.putInt("score", score);
			}
		} finally {
			jedis10.close();
		}
		
		ITObject obj = TObject.newInstance();
		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}
	
	/**
	 * 查询合伙人信息
	 * @param groupId
	 * @param uid
	 */
	public static final ITObject queryPartnerInfos(int groupId, int uid, int qid, String tagName) throws Exception {
		// Finds partners by id (qid > 0) or by nick (tagName), merging both without repeating qid.
		// A manager caller searches top-level partners, and others search only their direct
		// children. With no match the result has no members key.
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		String _strLevs = Redis.use("group1_db10").hget(gm_key, "lev");
		boolean mgr = (StringUtil.isNotEmpty(_strLevs) && Integer.parseInt(_strLevs) < 3);
		ITArray list = null;
		String partnerParents = "";
		if (mgr) {//管理员直接找最顶级的合伙人
			partnerParents = "and A.partnerLev=1";
		} else {
			partnerParents = String.format("and A.parentId=%s", uid);
		}
		String paramSql = String.format("SELECT A.uid,A.hp,A.partnerLev,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total", groupId);;
		String qid_sql = "";
		if (qid > 0) {//找代理ID
			qid_sql = "AND A.uid=" + qid;
			String sql = String.format("%s FROM group_member AS A where A.groupId= %s %s %s", paramSql, groupId, qid_sql, partnerParents);
			list = DataBase.use().executeQueryByTArray(sql);
		} 
		
		if (StringUtil.isNotEmpty(tagName)) {//找名称
			// escape the name before putting it into the quoted literal
			String safeName = tagName.replace("\\", "\\\\").replace("'", "''");
			String sql = String.format("%s FROM group_member AS A right join account as B on A.uid = B.id "
					+ "and B.nick like '%%%s%%' where A.groupId= %s %s", paramSql, safeName, groupId, partnerParents);
			ITArray tempL = DataBase.use().executeQueryByTArray(sql);
			if (tempL != null && tempL.size() > 0) {
				if (list != null) {
					for (int k = 0; k < tempL.size(); k++) {
						ITObject mo = tempL.getTObject(k);
						if (qid > 0 && qid == mo.getInt("uid")) {
							continue;
						}
						list.addTObject(mo);
					}
				} else {
					list = tempL;
				}
			}
		}
		
		ITObject obj = TObject.newInstance();
		
		if (list != null) {
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
			try {
				for (int i = 0; i < list.size(); i++) {
					ITObject obj1 = list.getTObject(i);
					int tagUid = obj1.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					obj1.putString("nick", acc.nick);
					obj1.putString("portrait", acc.portrait);
				}
			} finally {
				jedis10.close();
			}
			
			obj.putTArray("members", list);//array 指针
		}
		
		return obj;
	}
	
	
	/**
	 * 查询下线信息
	 * @param groupId
	 * @param uid
	 */
	public static final ITObject getPartnerMemebers(int groupId, int uid, int limit, int num, int qid) throws Exception {
		// Lists uid's direct children with nick, portrait, round count and online flag. qid equal
		// to uid returns only uid's own row, with partnerLev fixed at 1. Otherwise the optional
		// qid narrows the children.
		ITArray list = null;
		boolean self = (qid > 0 && qid == uid);
		if (self) {//查询到自己了？
			list = TArray.newInstance();
			ITObject obj0 = TObject.newInstance();
			obj0.putInt("uid", uid);
			obj0.putInt("partnerLev", 1);
			list.addTObject(obj0);
		}
		
		if (qid == 0 || !self) {
			String qid_sql = "";
			if(qid > 0) {//找搜索
				qid_sql = "AND uid="+qid;
			}
			String sql = String.format("SELECT uid,partnerLev,join_time FROM group_member WHERE groupId=%s AND parentId=%s %s limit %s,%s", groupId, uid, qid_sql, limit, num);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			
			if (list != null) {
				for (int i = 0; i < arr.size(); i++) {
					list.addTObject(arr.getTObject(i));
				}
			} else {
				list = arr;
			}
		}
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject obj = list.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);
				// round comes from the member's round_log key in group1_db10 and is 0 when unset.
				String gmr = String.format("g{%s}:m%s:round_log", groupId, obj.getInt("uid"));
				String val = jedis10.get(gmr);
				int value = 0;
				if (StringUtil.isNotEmpty(val)) {
					value = Integer.parseInt(val);
				}
				obj.putInt("round", value);
				// online only reports whether GroupCache can load the member, so it is 1 for any
				// current member.
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if (gmb != null) {
					obj.putInt("online", 1);
				} else {
					obj.putInt("online", 0);
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITObject obj = TObject.newInstance();
		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}
	
	/**
	 * Stores permission as given, but only on a live level 2 member. Other levels get 1008 and a
	 * missing or kicked member 1002. Runs under a lock on the member's key.
	 */
	public static void setMgrPermission(int groupId, int tag, int permission) throws Exception {
		log.info("setMgrPermission tag:" + tag + " permission:" + permission);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tag);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		
		try {
			lock.lock();
			
			List<String> _list = jedis10.hmget(gm_key, "opt", "lev");
			
			String member_opt = _list.get(0);
			if(StringUtil.isEmpty(member_opt) || Integer.parseInt(member_opt) != 1) {
				throw new WebException(1002);
			}
			
			int _lev = Integer.parseInt(_list.get(1));
			if(_lev != 2) {
				throw new WebException(1008);
			}
			
			jedis10.hset(gm_key, "permission", permission+"");
			BaseCache.updateCacheVer(jedis10, gm_key);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Lists the members tag may not share a desk with. A level 2 caller needs
	 * PERMISSION_BAN_DESKMATE, and other levels pass. Entries with no account or no live
	 * membership are removed from the set as they are found.
	 */
	public static ITArray getBanDeskList(int groupId, int uid, int tag) throws Exception {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String mng_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock1 = new RedisLock(mng_key, jedis10);
		
		try {
			lock1.lock();
			
			int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
			if (mgn_lev == 2) {
				String permission = jedis10.hget(mng_key, "permission");
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN_DESKMATE) == 0) {
					throw new WebException(1014);
				}
			}
		} finally {
			lock1.unlock(false);
		}
		
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		String ban_key = "ban{" + groupId + "}:" + tag;
		try {
			Set<String> sets = jedis11.smembers(ban_key);
			ITArray arr = TArray.newInstance();
			for (String id : sets) {
				ITObject obj = TObject.newInstance();
				int _id = Integer.parseInt(id);
				AccountBean acc = AccountCache.getAccount(_id);
				if (acc == null) {
					jedis11.srem(ban_key, id);
					continue;
				}
				String key = GroupMemberCache.genKey(groupId, acc.id);
				String opt = jedis10.hget(key, "opt");
				if (StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1) {
					jedis11.srem(ban_key, id);
					continue;
				}
				obj.putInt("uid", _id);
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);
				arr.addTObject(obj);
			}
			return arr;
		} finally {
			jedis11.close();
			jedis10.close();
		}
	}
	
	/**
	 * Replaces tag's desk-ban list. The old set is deleted, and tag is removed from the sets of
	 * every id in del_list. Unless ban_list is exactly [0], at most the first 20 ids are added
	 * both ways. For example, a ban_list of 25 ids considers only the first 20. Ids of 0, tag
	 * itself, or members not live are skipped.
	 */
	public static void setBanDesk(int groupId, int uid, int tag, ITArray ban_list, ITArray del_list) throws Exception {
		log.info("setBanDesk uid:" + uid + " tag:" + tag + " ban_list:" + ban_list + " del_list:" + del_list);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String mng_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock1 = new RedisLock(mng_key, jedis10);
		
		try {
			lock1.lock();
			
			int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
			if (mgn_lev == 2) {
				String permission = jedis10.hget(mng_key, "permission");
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN_DESKMATE) == 0) {
					throw new WebException(1014);
				}
			}
		} finally {
			lock1.unlock(false);
		}
		
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		String ban_key = "ban{" + groupId + "}:" + tag;
		RedisLock lock = new RedisLock("ban_desk" + groupId, jedis11);
		
		try {
			lock.lock();
			
			String tag_str = tag + "";
			// Pipelined commands run only at sync(), while the opt checks below use jedis10 at
			// once.
			Pipeline pipeline = jedis11.pipelined();
			pipeline.del(ban_key);
			if (del_list.size() > 0) {
				for (int i = 0; i < del_list.size(); i++) {
					int _id = del_list.getInt(i);
					if (_id == 0 || _id == tag) {
						continue;
					}
					String key = "ban{" + groupId + "}:" + _id;
					pipeline.srem(key, tag_str);
				}
			}
			// A single 0 means clear only; the pipeline is synced before returning, so the
			// deletions still take effect.
			if (ban_list.size() == 1 && ban_list.getInt(0) == 0) {
				pipeline.sync();
				return;
			}
			int size = Math.min(ban_list.size(), 20);
			for (int i = 0; i < size; i++) {
				int _id = ban_list.getInt(i);
				if (_id == 0 || _id == tag) {
					continue;
				}
				
				String key = GroupMemberCache.genKey(groupId, _id);
				String opt = jedis10.hget(key, "opt");
				if (StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1) {
					continue;
				}
				String _bkey = "ban{" + groupId + "}:" + _id; 
				pipeline.sadd(ban_key, _id+"");
				pipeline.sadd(_bkey, tag_str);
			}
			pipeline.sync();
		} finally {
			lock.unlock();
			jedis10.close();
		}
	}
	
	
	
	/**
	 * Moves partner tag with its downline under uid, with the group hash's stop flag set to "1"
	 * for the whole call and reset to "0" in the finally block. uid must be level 1 or a partner,
	 * tag a partner not already under uid, and a level 3 uid cannot be in tag's own downline. The
	 * downline takes uid's queueid, loses its reward entries, leaves the old parents' lists, joins
	 * the new chain's lists, and shifts partnerLev.
	 */
	public static final ITObject movePartner(int groupId,int uid,int tag) throws Exception{
		log.info("movePartner uid:"+uid+" tag:"+tag);
		if(uid==tag){
			throw new WebException(1);
		}
		String group_key = GroupCache.genKey(groupId);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(group_key, jedis11);
		RedisLock lock1 = null;
		RedisLock lock2 = null;
		 String gm_key = GroupMemberCache.genKey(groupId, tag);
		try {
			lock.lock();
			jedis11.hset(group_key, "stop", "1");//设置子游戏为不可进
			BaseCache.updateCacheVer(jedis11, group_key);
			
			String tag_key = GroupMemberCache.genKey(groupId, tag);
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock2 = new RedisLock(tag_key, jedis10);
			lock1.lock();
			lock2.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tag);
			if (tag_bean==null) {
				throw new WebException(1002);
			}
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if (mng_bean==null) {
				throw new WebException(1002);
			}
			int mgn_lev = mng_bean.lev;
			int mgn_partner = mng_bean.partnerLev;
			if(mgn_lev!=1&&mgn_partner<=0){
				throw new WebException(1024);
			}
			//查找此人是否是合作伙伴
			int member_partner = tag_bean.partnerLev;
			if (member_partner==0) {
				throw new WebException(1024);
			}
			
			int member_parentId = tag_bean.parentId;
			if (member_parentId==uid) {
				throw new WebException(1);
			}
			// child_list comes from getChildParentList with true and is the set of members whose
			// reward entries, list entries and partnerLev are changed below.
			List<Integer> child_list = Utility.getChildParentList(groupId, tag, true);
			if (mgn_lev==3) {//区代理
				if (child_list.contains(uid)) {
					throw new WebException(1);
				}
			}
			log.info("movePartner uid:"+uid+" tag:"+tag+"queueid:"+mng_bean.queueid);
			// tag takes uid's queueid before the opt check below, so a failing check still leaves
			// this write in place.
			jedis10.hset(tag_bean.redis_key, "queueid", mng_bean.queueid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tag));
			
			//查找此人是否加入圈子
			String member_opt = jedis10.hget(gm_key, "opt");
			if(StringUtil.isEmpty(member_opt)||Integer.parseInt(member_opt)!=1){
				throw new WebException(1002);
			}			
					
			
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tag);
			if (gmb.partnerLev>0) {
				isPartner = true;
			}
			
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<>();
				hashSet.add(tag);			
				//把新上级的queueid同步给下级所有人
				ArrayList<Integer> arrayList = new ArrayList<>();
				arrayList.add(tag);
				gm_key = GroupMemberCache.genKey(groupId, tag);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
					final ArrayList<Integer> arrayListTemp = new ArrayList<>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);					
						final String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_ids,tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size()>0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key, "queueid", mng_bean.queueid+"");
									BaseCache.updateCacheVer(jedis10, gm_key);
									hashSet.add(childId);
									arrayList.add(childId);								
								}
							}
						}				
					}						
				}
			}else {
				jedis10.hset(gm_key, "queueid", mng_bean.queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
			
			
			/**
			 * 清除tag旧的的的父节点里面的下级的中奖情况,如果操作者也是代理，则要把所有下级的数据给加上
			 */
			List<Integer> tag_par_list = Utility.getMemberParents(jedis10, groupId, tag, false);
			List<Integer> mng_par_list = null;
			if (mgn_lev==3) {//区代理
				mng_par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
			}
			Pipeline pipeline = jedis10.pipelined();
			String gp_key = GroupCache.genPidsKey(groupId);
			// Reward entries are removed from every in-use play, scores 10 and 11, not only the
			// hp-on ones.
			Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10.0, 11.0);
			for(String pid:pids){
				String p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(pid));
				for (Integer child : child_list) {
					pipeline.zrem(p_reward_key, child.toString());
				}
				
				String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(pid));
				String p_anchou_reward_key = GroupCache.genAnChouRewardKey(groupId, Integer.parseInt(pid));
				for (Integer child : child_list) {				
					pipeline.zrem(p_xipai_reward_key, child.toString());
					pipeline.zrem(p_anchou_reward_key, child.toString());				
				}
			}
			//删除之前旧上级的功能			
			if (tag_par_list!=null) {	
				for (Integer par : tag_par_list) {
					String list_key = GroupCache.genParListKey(groupId, par);
					for (Integer child : child_list) {
						pipeline.srem(list_key, child.toString());
					}
				}
			}
			
			
				
			//更新用户的上级父节点
			pipeline.hset(tag_key, "parentId", uid + "");
			pipeline.hincrBy(tag_key, "cache_ver", 1);
			// For example, uid at partnerLev 2 and tag at 1 give diff 2, so tag becomes 3 and each
			// member in child_list moves up by 2. An owner with partnerLev 0 moving a partnerLev 1
			// tag gives 0, and nothing changes.
			int diff = (mgn_partner+1-member_partner);//得出需要增加的权限
			if (diff!=0) {
				//把组员的权限全部增加
				for (Integer child : child_list) {
					String key = GroupMemberCache.genKey(groupId, child);
					pipeline.hincrBy(key, "partnerLev", diff);
					pipeline.hincrBy(key, "cache_ver", 1);
				}
			}
				
			if (mgn_lev==3) {//区代理,加入新上级的下级列表
				for (Integer par : mng_par_list) {
					String list_key = GroupCache.genParListKey(groupId, par);
					for (Integer child : child_list) {
						pipeline.sadd(list_key, child.toString());
					}
				}
			}
			
			pipeline.sync();
			// The SQL updates are queued only after the pipeline has run.
			String sql = String.format("update group_member set parentId=%s where uid=%s and groupId=%s", uid,tag,groupId);
			Utility.evtdb(groupId, 1, sql);
			if (diff!=0) {
				String p = "";
				int len = child_list.size();
				for (int i = 0; i < len; i++) {
					Integer child = child_list.get(i);
					// Builds the id list without a trailing comma, for example [5, 7, 9] gives
					// "5,7,9".
					p+=child+((i<len-1)?",":"");
				}	
				sql = String.format("update group_member set partnerLev=partnerLev+%s where uid in(%s) and groupId=%s", diff,p,groupId);
				Utility.evtdb(groupId, 1, sql);
			}
			ITObject resData = TObject.newInstance();
			resData.putInt("parentId",uid);			
			resData.putInt("partnerLev", member_partner+diff);
		
			return resData;
		} finally{
			jedis11.hset(group_key, "stop", "0");//恢复子游戏为可进
			BaseCache.updateCacheVer(jedis11, group_key);
			lock.unlock();
			if (lock1 != null) {
				lock1.unlock(false);
				lock2.unlock();
			} else {
				jedis10.close();
			}
		}
	}
	
	/**
	 * First drops mails scored 864000 or more seconds (10 days) in the past, then returns up to
	 * num mails newest first, skipping limit. Reading the list clears uid's unread flag by setting
	 * its score to 0.
	 */
	public static ITArray getMailList(int groupId,int uid,int limit,int num){
		String mail_key = GroupCache.genMailKey(groupId, uid);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {			
			int time = (int) (System.currentTimeMillis() / 1000);
			int s_time = time-864000;
			jedis10.zremrangeByScore(mail_key, 0, s_time);
			Set<String> sets = jedis10.zrevrangeByScore(mail_key, time, s_time, limit, num);
			ITArray arr = TArray.newInstance();
			for (String str : sets) {
				arr.addString(str);
			}
			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			jedis10.zadd(mail_tip_key, 0, uid+"");
		
			return arr;
		} finally{
			jedis10.close();
		}
	}
	
	/**
	 * Deletes all of uid's mail and clears the unread flag, the same score reset as getMailList.
	 */
	public static void delMailAll(int groupId,int uid){
		String mail_key = GroupCache.genMailKey(groupId, uid);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			jedis10.del(mail_key);
			String mail_tip_key = GroupCache.genMailTipKey(groupId);			
			jedis10.zadd(mail_tip_key, 0, uid+"");
		} finally{
			jedis10.close();
		}
		
	}
	
	/**
	 * Sets a member's autoscore, stored as score times 1000, for example 5 becomes 5000. The
	 * target must be live. A level 2 operator needs bit 8, and level 3 and up acting on another
	 * member must be in the target's chain. It returns 1 on success and throws otherwise.
	 */
	public static final int setPartenerAutoScore(int groupId,int uid,int tagId,int score) throws Exception{
		log.info("setPartenerAutoScore uid:"+uid+" tagId:"+tagId+" score:"+score);
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();		
		try {
			
			String member_opt = jedis10.hget(gm_key, "opt");
			if(StringUtil.isEmpty(member_opt)||Integer.parseInt(member_opt)!=1){
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			
			try {
				lock1.lock();
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				if(mgn_lev==2){
					String permission = jedis10.hget(mng_key, "permission");
					if(StringUtil.isEmpty(permission)||(Integer.parseInt(permission)&8)==0){
						throw new WebException(1014);
					}					
				}else if(mgn_lev>=3){
					if (uid!=tagId) {
						List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
						if (par_list==null||!par_list.contains(uid)) {
							throw new WebException(1014);
						}						
					}
				}
			}finally{
				lock1.unlock(false);				
			}
			score = score*1000;
			String sql = String.format("update group_member set autoscore = %s where uid = %s AND groupId = %s ", score,tagId,groupId);
			Utility.evtdb(groupId, 1, sql);
			jedis10.hset(gm_key, "autoscore", score+"");
			BaseCache.updateCacheVer(jedis10, gm_key);
		} catch (Exception e) {
			throw e;
		}finally{
			jedis10.close();
		}
		return 1;
	}
	
	/**
	 * 获取成员中包含的机器人玩法
	 * @param groupId
	 * @param uid
	 * @param resData
	 */
	public static final void getRobotPlays(int groupId,int uid,ITObject resData){
		// For each hp-on play whose gameId is 10 or 22, returns the pid, name and the play hash's
		// leftover_robot field, 0 when unset. uid is not read. Without hp-on plays, resData is
		// left unchanged.
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
		if(pids.size()==0){
			//没有玩法数据
			return;
		}
		ITArray arr = TArray.newInstance();
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		try {
			for (String str : pids) {
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				if(gpb==null||(gpb.gameId!=10&&gpb.gameId!=22)){
					continue;
				}
				ITObject obj = TObject.newInstance();
				obj.putInt("pid", pid);
				obj.putString("playname", gpb.name);
				String bans = jedis11.hget("g{"+groupId+"}:play:"+pid, "leftover_robot");
				int ban = 0;
				if(bans!=null){
					ban = Integer.parseInt(bans);
				}
				obj.putInt("leftover_robot", ban);
				arr.addTObject(obj);
			}
		} finally{
			jedis11.close();
		}		
		resData.putTArray("allplays", arr);
	}
	
	/**
	 * 获取成员中所有的玩法
	 * @param groupId
	 * @param uid
	 * @param resData
	 */
	public static final void getAllPlays(int groupId,int uid,ITObject resData){
		// For each hp-on play returns uid's ban flag for that pid from the member's ban hash, 0
		// when unset.
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
		if(pids.size()==0){
			//没有玩法数据
			return;
		}
		ITArray arr = TArray.newInstance();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for (String str : pids) {
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				if(gpb==null){
					continue;
				}
				ITObject obj = TObject.newInstance();
				obj.putInt("pid", pid);
				obj.putString("playname", gpb.name);
				String bans = jedis10.hget(GroupCache.genBanKey(groupId, uid), pid+"");
				int ban = 0;
				if(bans!=null){
					ban = Integer.parseInt(bans);
				}
				obj.putInt("ban", ban);
				arr.addTObject(obj);
			}
		} finally{
			jedis10.close();
		}		
		resData.putTArray("allplays", arr);
	}
	
	/**
	 * 虚拟组员中某局开放机器人
	 * @param groupId
	 * @param pid
	 * @param ban
	 * @param uid
	 * @param resData
	 * @throws Exception
	 */
	public static final void setPanterRobotPlayid(int groupId,int pid,int ban,int uid,ITObject resData) throws Exception{
		// Writes leftover_robot on the play hash, a field shared by every member of the play,
		// under a lock on uid's member key taken on the group1_db11 connection. The value passed
		// is echoed back as robotok.
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, uid);
		if (tag_bean==null) {
			throw new WebException(1002);
		}
		Jedis jedis11 = Redis.use("group1_db11").getJedis();	
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock = new RedisLock(gm_key, jedis11);
		try {
			lock.lock();
			jedis11.hset("g{"+groupId+"}:play:"+pid, "leftover_robot", ban+"");
		} finally{
			lock.unlock();
		}
		ITArray arr = TArray.newInstance();
		ITObject obj = TObject.newInstance();
		obj.putInt("robotok", ban);
		arr.addTObject(obj);
		resData.putTArray("allplays", arr);
	}
	
	/**
	 * 设置成员中某局开放
	 * @param groupId
	 * @param pid
	 * @param ban		0 禁止 1  开放
	 * @param uid
	 * @param resData
	 * @throws Exception 
	 */
	public static final void setBanPlayid(int groupId,int pid,int ban,int uid,ITObject resData) throws Exception{
		// Stores the inverse of ban: an input of 1 is stored as 0, and any other input as 1. For
		// example, ban 1 is stored as "0" and ban 0 as "1". The stored value goes into uid's ban
		// hash under the pid; for a partner it is also written for the whole downline. banok
		// echoes the stored value.
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, uid);
		if (tag_bean==null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean==null) {
			throw new WebException(1002);
		}
		ban = (ban==1)?0:1;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			lock.lock();
			jedis10.hset(GroupCache.genBanKey(groupId, uid), pid+"", ban+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, uid));
			
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
			// The member is loaded after the first write, so partnerLev is read from GroupCache.
			if (gmb.partnerLev>0) {//有合作伙伴的等级需要同步给下级
				isPartner = true;
			}
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<>();
				hashSet.add(uid);			
				//需要同步下级所有人的玩法开放设置
				ArrayList<Integer> arrayList = new ArrayList<>();
				arrayList.add(uid);
				gm_key = GroupMemberCache.genKey(groupId, uid);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
					final ArrayList<Integer> arrayListTemp = new ArrayList<>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_ids = Utility.getChildParentSql(groupId, tmpTagId, true);					
						// Same breadth-first walk as the other downline updates. Each new child
						// gets the same pid flag, and the set keeps each uid written once.
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_ids,tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size()>0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(GroupCache.genBanKey(groupId, childId), pid+"", ban+"");
									BaseCache.updateCacheVer(jedis10, gm_key);
									hashSet.add(childId);
									arrayList.add(childId);								
								}
							}
						}				
					}						
				}
			}else {
				jedis10.hset(GroupCache.genBanKey(groupId, uid), pid+"", ban+"");
				BaseCache.updateCacheVer(jedis10, gm_key);
			}			
			
		} finally{
			lock.unlock();
		}
		ITArray arr = TArray.newInstance();
		ITObject obj = TObject.newInstance();
		obj.putInt("banok", ban);
		arr.addTObject(obj);
		resData.putTArray("allplays", arr);
	}
 }
