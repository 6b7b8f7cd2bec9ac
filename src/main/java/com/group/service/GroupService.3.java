package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.group.MainServer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);
	// 从子队员取分
	public static final void groupTakeHp(int groupId,int uid,int tagId) throws Exception {
		log.info("groupTakeHp uid:" + uid + " tagId:" + tagId);
		// Runs only while the target's "opt" field is 1. delMember sets it to "2", so a kicked
		// member's points cannot be taken.
		String gm_key = GroupMemberCache.genKey(groupId,tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key,jedis10);
		try {
            // 检查目标队员未被踢除，且操作者为群主
            {
                String  opt1 = jedis10.hget(gm_key,"opt");
                if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1){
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
    					takeHp(groupId,uid,tagId,allRewardHp);
    				}catch(Exception e){}
    			}

    			// 自己银行分
    			String tag_gm_key = GroupMemberCache.genKey(groupId,tagId);
    			String b_hp = jedis10.hget(tag_gm_key,"bank_hp");
    			if(!StringUtil.isEmpty(b_hp)) {
    				try{
    					long allBankHp = Long.parseLong(b_hp);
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
                        String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
                        // The query also returns tmpTagId itself. It is already in hashSet, so it
                        // is skipped.
                        String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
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
			boolean checkRoom = GroupRoomService.checkRoom(groupId,tagId);
			if(checkRoom) {
				throw new WebException(1034);
			}

			String lua = MainServer.lua_map.get("bank_hp");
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
			boolean checkRoom = GroupRoomService.checkRoom(groupId,tagId);
			if(checkRoom) {
				throw new WebException(1034);
			}

			String lua = MainServer.lua_map.get("bank_hp");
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
			if(mgn_lev == 2 && (mgn.permission & 1) == 0){
				throw new WebException(1014);
			}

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

			boolean checkRoom = GroupRoomService.checkRoom(groupId,tagId);
			if(checkRoom) {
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
				jedis11.hincrBy(g_key,"gms",-1);
				BaseCache.updateCacheVer(jedis11,g_key);

                String key = GroupCache.genGroupsKey(tagId);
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
			delMemberLog(groupId, uid, tagId,dellev);
		}finally {
			if(lock != null) lock.unlock();
		}
	}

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
			String str = userData.toJson();
			// The log is kept per operator, not per kicked member. lpush puts the newest entry
			// first.
			String gm_key = "kicklog_" + groupId + "_" + uid;
			jedis9.lpush(gm_key,str);
        }finally {
            jedis9.close();
        }
	}

	// 踢除玩家日志
	public static final ITArray getKickLog(int groupId, int id,int limit,int num) throws Exception {
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray kickLogList = TArray.newInstance();
		try {
			String gm_key = "kicklog_" + groupId+ "_" + id;
			// LRANGE includes the end index, so limit 0 and num 10 read indices 0 through 10.
			List<String> logs = jedis9.lrange(gm_key, limit,limit + num);
			int i = 0;
			for(String _log : logs){
				ITObject kickLog = TObject.newFromJsonData(_log);
				kickLogList.addTObject(kickLog);
			}
		}finally {
            jedis9.close();
        }
		return kickLogList;
	}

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
    public static final ITObject getHpTotal(int groupId, int uid, int cacheTime) throws Exception {
        GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
        if (gmb == null) throw new WebException(1002);
        // Only partners have a point total here. Anyone else gets error 1024.
        if (gmb.partnerLev == 0) {
            throw new WebException(1024);
        }
        return getAllHpCache(groupId, uid, cacheTime);
    }

}
