package com.group.service;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class GroupService {
	
	private static final Logger log = Logger.getLogger(GroupService.class);
	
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
		 String gm_key3 = GroupMemberCache.genKey(groupId, tag);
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
			List<Integer> child_list = Utility.getChildParentList(groupId, tag, true);
			if (mgn_lev==3) {//区代理
				if (child_list.contains(uid)) {
					throw new WebException(1);
				}
			}
			log.info("movePartner uid:"+uid+" tag:"+tag+"queueid:"+mng_bean.queueid);
			jedis10.hset(tag_bean.redis_key, "queueid", mng_bean.queueid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tag));
			
			//查找此人是否加入圈子
			String opt1 = jedis10.hget(gm_key3, "opt");
			if(StringUtil.isEmpty(opt1)||Integer.parseInt(opt1)!=1){
				throw new WebException(1002);
			}			
					
			
			boolean isPartner = false;
			GroupMemberBean gmb3 = GroupCache.getMember(groupId, tag);
			if (gmb3.partnerLev>0) {
				isPartner = true;
			}
			
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<>();
				hashSet.add(tag);			
				//把新上级的queueid同步给下级所有人
				ArrayList<Integer> arrayList = new ArrayList<>();
				arrayList.add(tag);
				gm_key3 = GroupMemberCache.genKey(groupId, tag);
				BaseCache.updateCacheVer(jedis10, gm_key3);
				while (!arrayList.isEmpty()) {
					final ArrayList<Integer> arrayListTemp = new ArrayList<>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);					
						final String sql3 = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_list2,tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql3);
						if (tmplist.size()>0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key3 = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key3, "queueid", mng_bean.queueid+"");
									BaseCache.updateCacheVer(jedis10, gm_key3);
									hashSet.add(childId);
									arrayList.add(childId);								
								}
							}
						}				
					}						
				}
			}else {
				jedis10.hset(gm_key3, "queueid", mng_bean.queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key3);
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
			String sql = String.format("update group_member set parentId=%s where uid=%s and groupId=%s", uid,tag,groupId);
			Utility.evtdb(groupId, 1, sql);
			if (diff!=0) {
				String p = "";
				int len = child_list.size();
				for (int i = 0; i < len; i++) {
					Integer child = child_list.get(i);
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
			lock1.unlock(false);
			lock2.unlock();
		}
	}
	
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
	
	public static final int setPartenerAutoScore(int groupId,int uid,int tagId,int score){
		log.info("setPartenerAutoScore uid:"+uid+" tagId:"+tagId+" score:"+score);
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();		
		try {
			
			String opt1 = jedis10.hget(gm_key, "opt");
			if(StringUtil.isEmpty(opt1)||Integer.parseInt(opt1)!=1){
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
			return 1;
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
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
		if(pids.size()==0){
			//没有玩法数据
			return;
		}
		ITArray arr = TArray.newInstance();
		Jedis jedis10 = Redis.use("group1_db11").getJedis();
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
				String bans = jedis10.hget("g{"+groupId+"}:play:"+pid, "leftover_robot");
				int ban = 0;
				if(bans!=null){
					ban = Integer.parseInt(bans);
				}
				obj.putInt("leftover_robot", ban);
				arr.addTObject(obj);
			}
		} finally{
			jedis10.close();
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
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, uid);
		if (tag_bean==null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db11").getJedis();	
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			jedis10.hset("g{"+groupId+"}:play:"+pid, "leftover_robot", ban+"");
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
			jedis10.hset(GroupCache.genBanKey(groupId, uid), pid+"", ban+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, uid));
			
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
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
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);					
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_list2,tmpTagId);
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
