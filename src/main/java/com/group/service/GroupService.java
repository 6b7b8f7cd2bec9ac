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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class GroupService
{
	private static final Logger log = Logger.getLogger( GroupService.class );
	public static final int TYPE_1_NUM = 3000000;
	public static final int TYPE_2_NUM = 3000000;
	public static final int PERMISSION_DEL_MEMBER = 1;
	public static final int PERMISSION_ADD_MEMBER = 2;
	public static final int PERMISSION_HP_OPT = 4;
	public static final int PERMISSION_BAN = 8;
	public static final int PERMISSION_BAN_DESKMATE = 16;

	private static ITObject getGroupData( int uid, int groupId, Jedis jedis11, Jedis jedis10 ) {
		GroupBean gb = GroupCache.getGroup( groupId );
		if( gb == null ) {	return null;	}
		GroupMemberBean gmb = GroupCache.getMember( groupId, uid );
		if( gmb == null ) {	return null;	}									
		if( uid == gb.owner ) {		
			Redis.use( "group1_db1" ).sadd( "robot_group", new String[] { Integer.toString( groupId ) } );
		}									
		ITObject obj = TObject.newInstance();		
		obj.putInt( "id", groupId );
		obj.putString( "name", gb.name );				
		int owner = gb.owner;
		if( gmb.lev == 1 ) obj.putInt( "owner", owner );
		else obj.putInt( "owner", 0 );		
		obj.putInt( "type", gb.type );
		obj.putInt( "pay_type", gb.pay_type );
		obj.putInt( "member_num", gb.gms );
		obj.putInt( "option", gb.option );
		obj.putInt( "show_num", gb.show_num );
		String grooms_key = GroupCache.genRoomsKey( groupId );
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
		String fp = Redis.use( "group1_db1" ).hget( "alllook", uid + "" );
		if( fp != null ) obj.putInt( "lev", 1 );
		else obj.putInt( "lev", gmb.lev );
		return obj;
	}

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
				
				ITObject obj = getGroupData(uid, Integer.parseInt(tem), jedis11, jedis10);
				if( obj == null )
				{
					jedis11.zrem( key, new String[] { tem } );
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

	private static final Map<String, String> payToRedis( int groupId, int pid, int gameId, String name, int deskId,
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
				groupId = jedis1.rpop("free_group");
				if (jedis1.sismember("lh_ids", groupId)) {
					throw new WebException(1);
				}
			}
			String sql = String.format( "SELECT id FROM groups WHERE owner=%s", owner );
			ITArray arr = DataBase.use().executeQueryByTArray( sql );
			if(arr.size() > 0)
			{
				if (num <= 0) jedis1.lpush("free_group", new String[] { groupId } );
				throw new WebException( 1027 );
			}
		} finally {
			jedis1.close();
		}
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		int gid = Integer.parseInt( groupId );
		String key = GroupCache.genKey( Integer.parseInt( groupId ) );
		RedisLock lock = null;
		try
		{
			lock = new RedisLock( key, jedis11 );
			lock.lock();			
			// escape the name for the quoted SQL literal
			String sqlName = name == null ? null : name.replace( "\\", "\\\\" ).replace( "'", "''" );
			String sql = String.format( "{call sp_create_group(%s,'%s',%s,%s,%s)}", groupId, sqlName, owner, type, pay_type );
			Utility.evtdb( gid, 2, sql );
			Map<String, String> redis_map = groupToRedis( groupId, name, owner, type, pay_type );
			jedis11.hmset( key, redis_map );
			BaseCache.updateCacheVer( jedis11, key );
			// 创建者作为群成员写入.
			long time = System.currentTimeMillis() / 1000;
			// 创建者为盟主
			redis_map = memberToRedis( groupId, owner, 1, 0, 0, time );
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
			Pipeline pipeline = jedis11.pipelined();
			pipeline.del( gpids_key );
			for( int i = 10; i < 210; i++ )
			{
				pipeline.zadd( gpids_key, time, i + "" );
				time++;
			}
			pipeline.sync();
			String gs_key = GroupCache.genGroupsKey( owner );
			jedis11.zadd( gs_key, 0, groupId );
			return info;
		}
		catch( Exception ex )
		{
			Redis.use( "group1_db1" ).lpush( "free_group", new String[] { groupId } );
			if (ex instanceof WebException) {
				throw ex;
			} else {
				log.error( ex );
				return null;
			}
		}
		finally
		{
			if( lock != null )
			{
				lock.unlock();
			}
		}
	}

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
			jedis11.zremrangeByScore( grooms_key, 0, 0 );
			Set<String> rooms = jedis11.zrangeByScore( grooms_key, 100000, 1000000 );
			if(rooms.size() > 0 ) {
				throw new WebException(1020);
			}
			jedis11.hset( key, "opt", 2 + "" );			
			// 删除事件
			GroupPublisherService.delGroupEvt( groupId );
			jedis11.expire( key, 30 );						
			String gpids_key = GroupCache.genPidsKey( groupId );
			String gs_key = GroupCache.genGroupsKey( uid );
			jedis11.del( gpids_key );
			jedis11.zrem( gs_key, new String[] { groupId + "" } );				
			Set<String> play_list = jedis11.keys( "g{" + groupId + "}:*" );
			Pipeline pipeline = jedis11.pipelined();
			for( String p_key : play_list )
			{
				pipeline.expire( p_key, 30 );
			}
			pipeline.sync();			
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

	public static final void exitGroup( int groupId, int uid )
			throws Exception
	{
		GroupBean gb = GroupCache.getGroup( groupId );
		if(gb.exit_opt == 1)  throw new WebException(1041);
		if(( gb.option & 2 ) == 0) throw new WebException(1041);
		GroupService.delMember( groupId, gb.owner, uid );
	}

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
			String member_opt = Redis.use("group1_db10").hget(tag_key, "opt");
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
			{
				return 1001;
			}
			if (jedis11.sismember(joins_key, uid+""))
			{
				return 1000;
			}
			jedis11.sadd( joins_key, new String[] { uid + "" } );
			int joins = jedis11.scard(joins_key).intValue();
			GroupPublisherService.updateJoinsEvt( groupId, joins );
		}
		finally {
			lock.unlock();
		}
		return 0;
	}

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
			long len = jedis11.srem(joins_key, new String[] { tagId+"" });
			String member_opt = jedis10.hget(member_key, "opt");
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
			{
				return 1001;
			}
			String g_key = GroupCache.genKey(groupId);			
			List<String> list = jedis11.hmget(g_key, new String[] { "type", "gms" });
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
				String sql = String.format("INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)", tagId, groupId, time, 0);
				Utility.evtdb(groupId, 1, sql);
				Map<String, String> redis_map = memberToRedis(groupId + "", tagId, 3, 0, 0, time);
				jedis10.hmset(member_key, redis_map);
				BaseCache.updateCacheVer(jedis10, member_key);			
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
			List<String> s_list = Redis.use( "group1_db0" ).hmget( session_key, new String[] { "id", "invitation" });
			if( StringUtil.isEmpty(s_list.get( 0 )) )
			{
				return 1;
			}
			int invitation = 0;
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
			if( (mgn_lev == 2) && ((mng_bean.permission & 2) == 0) ) {
				throw new WebException( 1014 );	
			}
			String member_opt = jedis10.hget(tag_key, "opt");
			boolean exits = StringUtil.isNotEmpty(member_opt) && member_opt.equals("1");
			if( exits)
			{
				return 1001;
			}
			Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();						
			if(!exits)
			{
				String joins_key = GroupCache.genJoinsKey(groupId);
				log.info("addMember joins_key:" + joins_key);
				if (jedis11.sismember(joins_key, tagId + ""))
				{
					jedis11.srem(joins_key, new String[] { tagId + "" });
					int joins = jedis11.scard(joins_key).intValue();
					log.info("addMember joins:" + joins);
					GroupPublisherService.updateJoinsEvt( groupId, joins );
				}
			}					
			try {			
				int mgn_uid = (mgn_lev == 3)?uid:0;
				String sql  = String.format( "{call sp_add_member(%s,%s,%s)}", groupId, mgn_uid, tagId);
				log.info("addMember addsql:" + sql);
				Utility.evtdb( groupId, 2, sql);
				long time = System.currentTimeMillis() / 1000;
				log.info("addMember time:" + time);
				Map<String, String> redis_map = memberToRedis(groupId+"", tagId, 3, 0, mgn_uid, time);				
				Map<String,String> hashData = jedis10.hgetAll("g{" + groupId + "}:ban:" + uid);				
				if(!hashData.isEmpty()){
					for(Map.Entry<String, String> entry : hashData.entrySet()){
						jedis10.hset(GroupCache.genBanKey(groupId, tagId), entry.getKey(), entry.getValue()+"");
					}
				}
				redis_map.put( "queueid", mng_bean.queueid+"" );
				jedis10.hmset(tag_key, redis_map);			
				BaseCache.updateCacheVer(jedis10, tag_key);			
				jedis11.hincrBy(g_key, "gms", 1);			
				BaseCache.updateCacheVer(jedis11, g_key);	
				String key = GroupCache.genGroupsKey( tagId );
				jedis11.zadd( key, 0, groupId + "" );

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
			log.info("lock1 time:" + lock1);
			if(lock1 != null) {
				lock1.unlock(false);
			}
			log.info("lock time:" + lock);
			lock.unlock();
		}
	}

 }
