package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);
	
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
			jedis11.zadd(gp_key, time, pid + "");
			
			GroupPublisherService.delPlayEvt(groupId, pid);
		} finally {
			lock.unlock();
			jedis9.close();
		}
		
		return 0;
	}
	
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
			hpData.remove("xipai_rewards_type");
			hpData.remove("anchou_rewards_type");
			hpData.remove("xipai_rewardValueType");
			hpData.remove("anchou_rewardValueType");
			
			
			//生成最大局数
			int hp_times = hpData.getInt("times");
			int opt = config.getInt("opt");
			int maxRound = GroupService.getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			config.putInt("maxRound", maxRound);
			
			String config_json = config.toJson();
			String hpData_json = hpData.toJson();
			
			Map<String, String> redis_map = payToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json, hpOnOff, hp_times, reward, rewardType, rewardValueType, xipai_reward, xipai_rewardType, xipai_rewardValueType, anchou_reward,anchou_rewardType,anchou_rewardValueType, robot_room);
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			
			String gp_key = GroupCache.genPidsKey(groupId);
			jedis11.zadd(gp_key, 10+hpOnOff, pid + "");
			
			GroupPublisherService.updatePlayEvt(groupId, pid);
		} finally {
			lock.unlock();
		}
		
		return config;
	}
	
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
				String gmr = String.format("g{%s}:m%s:round_log", groupId, obj.getInt("uid"));
				String val = jedis10.get(gmr);
				int value = 0;
				if (StringUtil.isNotEmpty(val)) {
					value = Integer.parseInt(val);
				}
				obj.putInt("round", value);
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
	
	public static void setMgrPermission(int groupId, int tag, int permission) throws Exception {
		log.info("setMgrPermission tag:" + tag + " permission:" + permission);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tag);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		
		try {
			lock.lock();
			
			List<String> _list = jedis10.hmget(gm_key, "opt", "lev");
			
			String opt1 = _list.get(0);
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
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
	
	public static ITArray getBanDeskList(int groupId, int uid, int tag) throws Exception {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String mng_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock1 = new RedisLock(mng_key, jedis10);
		
		try {
			lock1.lock();
			
			int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
			if (mgn_lev == 2) {
				String permission = jedis10.hget(mng_key, "permission");
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & 0x10) == 0) {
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
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & 0x10) == 0) {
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
			if (ban_list.size() == 1 && ban_list.getInt(0) == 0) {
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
	
}
