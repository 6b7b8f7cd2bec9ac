package com.group.service;
import com.data.bean.GameBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	// 暂停或继续接受成员
	public static final void banMember(int groupId, int uid, int tagId, int optType, int ban) throws Exception {
		// Suspends or resumes a member. With optType 2 and a partner target, the whole downline is
		// changed too.
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			// The target must exist with opt 1, otherwise 1002.
			String opt1 = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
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
					if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & 8) == 0) {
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
				jedis10.hset(gm_key, "ban", _ban);
				jedis10.hset(gm_key, "group_ban", _ban);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						// The SQL update also covers tmpTagId itself, while Redis is written below
						// only for uids not yet seen. The root was written before the loop.
						String sql = String.format("update group_member set ban = %s where groupId = %s and (parentId in(%s) or uid = %s)", _ban, groupId, child_list2, tmpTagId);
						Utility.evtdb(groupId, 1, sql);
						sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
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
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			String opt1 = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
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
			// 拉黑或者白名单的话，向下扩散，下级成员都指向该成员的黑名单设置
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);

				// Only the root stores the rate, the limit and a counter reset to 0. Its downline
				// just points group_black_key at the root's key, so all of them share those
				// values.
				gm_key = GroupMemberCache.genKey(groupId, tagId);
				jedis10.hset(gm_key, "black", _ban);
				jedis10.hset(gm_key, "group_black", _ban);
				String _ban_rate = ban_rate + "";
				jedis10.hset(gm_key, "group_black_rate", _ban_rate);
				jedis10.hset(gm_key, "group_black_key", gm_key);
				String _ban_value = ban_value + "";
				jedis10.hset(gm_key, "group_black_max_value", _ban_value);
				jedis10.hset(gm_key, "group_black_now_value", "0");
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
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
			else {
				// Without spreading, the member points at its own key. black and the rate fields
				// are not written here.
				jedis10.hset(gm_key, "group_black_key", GroupMemberCache.genKey(groupId, tagId));
				BaseCache.updateCacheVer(jedis10, gm_key);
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
		String _ban = ban + "";
		Redis.use("group1_db11").hset(p_key, "ban", _ban);
		// Bumping cache_ver lets readers of the play hash see that it changed.
		Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
	}

	// 设定房间精选或者不精选
	public static final void markPlay(int groupId, int pid, int mark) throws Exception {
		String p_key = GroupCache.genPlayKey(groupId, pid);
		String _mark = mark + "";
		Redis.use("group1_db11").hset(p_key, "mark", _mark);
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
			String opt1 = jedis10.hget(gm_key, "opt");
			// 查看自己的成员是否存在
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
				throw new WebException(1002);
			}
			int clev = Integer.parseInt(jedis10.hget(gm_key, "lev"));
			if (opt == 1 && clev == 3) {
				// 不可为代理
				int partnerLev = Integer.parseInt(jedis10.hget(gm_key, "partnerLev"));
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
			hpData.remove("xipai_rewards_type");
			hpData.remove("xipai_rewardValueType");
			hpData.remove("anchou_rewards_val");
			hpData.remove("anchou_rewards_type");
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
			Map<String, String> redis_map = payToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json, hpOnOff, hp_times, reward, rewardType,
					rewardValueType, xipai_reward, xipai_rewardType, xipai_rewardValueType, anchou_reward, anchou_rewardType, anchou_rewardValueType, robot_room);
			redis_map.put("opt", "1");
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			// Score 10 + hpOnOff moves the pid out of the free range: 10 when off, 11 when on.
			jedis11.zadd(gp_key, 10 + hpOnOff, pid + "");

			// Only hp-on plays (score 11) are compared below.
			pids = jedis11.zrangeByScore(gp_key, 11d, 11d);
			pids.remove(pid);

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
							String strPid = iterator.next();
							int indexPid = Integer.parseInt(strPid);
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

	public static final int getMaxRound(int gameId, int opt) throws Exception {
		int maxRound = 0;
		
		Jedis jedis1= Redis.use("group1_db1").getJedis();
		try {
			String keyStr = "game:"+gameId;
			String optStr = "opt"+opt;
			String val = jedis1.hget(keyStr, optStr);
			// Integer.parseInt throws NumberFormatException when the field is missing, so a
			// missing config fails the caller.
			maxRound = Integer.parseInt(val);
		} finally {
			jedis1.close();
		}
		
		return maxRound;
	}

}
