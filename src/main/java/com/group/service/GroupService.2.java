package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.CountUtil;
import com.data.util.Utility;
import com.group.MainServer;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import redis.clients.jedis.Jedis;

@SuppressWarnings("unchecked")
public class GroupService {

	private final static Logger log = Logger.getLogger(GroupService.class);

	/**
	 * 设置伙伴
	 * @param groupId
	 * @param uid 管理员id
	 * @param tagId 需要设置的成员id
	 * @throws Exception
	 */
	public final static ITObject setParent(int groupId, int uid, int tagId) throws Exception{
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
			Utility.evtdb(groupId, 1, sql);

			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			jedis10.hset(tag_key, "parentId", parent + "");
			jedis10.hset(tag_key, "partnerLev", tag_partner_lev + "");
			BaseCache.updateCacheVer(jedis10, tag_key);
			if(mgn_lev == 3){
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

			jedis10.hset(tag_bean.redis_key, "queueid", queueid + "");//先这样修改
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
			String opt1 = jedis10.hget(gm_key, "opt");
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1){
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			try {
				lock1.lock();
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
			//是否是伙伴
			boolean isPartner = false;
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

				gm_key = GroupMemberCache.genKey(groupId, tagId);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while(!arrayList.isEmpty()){
					ArrayList<Integer> arrayListTemp = new ArrayList<>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for(int i = 0; i < arrayListTemp.size(); i++){
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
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
				int pre_hp = Integer.parseInt(jedis10.hget(tag_key, "hp"));
				if(((long)pre_hp) + hp > Integer.MAX_VALUE){
					throw new WebException(1);
				}
			}

			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;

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
			}else if(mgn_lev == 2 && (mng_bean.permission & 4) == 0){
				//判断合作商加分权限
				throw new WebException(1014);
			}
			if(!self && mgn_lev != 1 && uid == tagId){
				//修改自己的血量无效
				throw new WebException(1);
			}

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
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_bean.redis_key, tag_key), Arrays.asList(hp + "", mgn_lev + ""));
			//{mhp,thp,result}
			if(obj == null){
				throw new WebException(1);
			}else if(obj instanceof Long){
				Long code = (Long)obj;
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
					log.info("updateMemberHp uid:" + uid + " tagId:" + tagId + " hp:" + (hp/1000) );
				}
				//发送邮箱
				ITObject mail_data = TObject.newInstance();
				mail_data.putInt("mgr_id", uid);

				AccountBean acc = AccountCache.getAccount(uid);
				mail_data.putString("nick", acc.nick);
				mail_data.putString("headurl", acc.portrait);
				mail_data.putInt("hp", hp);
				mail_data.putInt("type", 1);//用户身份
				int time = (int)(System.currentTimeMillis()/1000);
				mail_data.putInt("time", time);

				//放入邮箱
				String mail_key = GroupCache.genMailKey(groupId, tagId);
				jedis10.zadd(mail_key, time, mail_data.toJson());

				//通知邮箱
				String mail_tip_key = GroupCache.genMailTipKey(groupId);
				jedis10.zadd(mail_tip_key, 1, tagId + "");
				GroupPublisherService.updateMailTipEvt(groupId, tagId);


				//记录日志
				String c_tem = hp > 0 ? "upper" : "sub";

				if(mgn_lev < 3){
					//管理员
					String hp_mgr_key = String.format("g%s:hp_mgr:%s", groupId, c_tem);
					String hp_mgr_id_key = String.format("g%s:hp_mgr:%s:u%s", groupId, c_tem, uid);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try {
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
			Object obj = jedis10.evalsha(lua, Arrays.asList(key, mng_key), Arrays.asList((int)(hp) + ""));
			if(obj == null){
				throw new WebException(1);
			}else if(obj instanceof Long){
				Long code = (Long)obj;
				if(code == 3){
					throw new WebException(1035);
				}
				return null;
			}else{
				ArrayList<Long> arr = (ArrayList<Long>)obj;
				int _r_hp = arr.get(0).intValue();
				int mhp = arr.get(1).intValue();
				//write log 落地
				String sql = String.format("{call sp_take_reward_hp(%s,%s,%s,%s)}", groupId, tagId, (int)(hp), mhp);
				Utility.evtdb(groupId, 2, sql);
				sql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", (int)(_r_hp), tagId, groupId);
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

}
