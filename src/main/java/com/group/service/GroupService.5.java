package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {

	private final static Logger log = Logger.getLogger(GroupService.class);

	/**
	 * 统计全组（+全组下级）总HP数
	 * 
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMemberCount(int groupId, int uid) throws Exception {
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid ";
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
		boolean mgr = mgr_gmb.lev < 3;
		String where = "FROM group_member WHERE groupId = " + groupId;
		String count_where = where;
		long allOtherHp = 0L;
		long allHp = 0L;
		if (!mgr) {
			obj1.putLong("member_num", 0l);
			obj1.putLong("hp_num1", 0l);
			obj1.putLong("hp_num2", 0l);
			ITObject obj2 = getAllHpCache(groupId, uid, 30);
			obj1.putLong("member_num", obj2.getLong("total_member"));
			obj1.putLong("hp_num1", obj2.getLong("hp"));
			obj1.putLong("hp_num2", 0l);
		} else {
			sql = String.format("%s %s", sql, where);
			String count_sql = String.format(
					"SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1", count_where,
					count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				allHp = obj.getDouble("t_hp1").longValue();
				obj1.putLong("member_num", obj.getLong("num"));
				obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
				obj1.putLong("hp_num2", 0l);
			} else {
				obj1.putLong("member_num", 0l);
				obj1.putLong("hp_num1", 0l);
				obj1.putLong("hp_num2", 0l);
			}
		}
		obj1.putLong("otherHp", allOtherHp);
		if (mgr_gmb.lev == 1) {
			log.info("otherHp = " + allOtherHp);
			log.info("allHp = " + allHp);
		}
		return obj1;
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
		ITObject obj = TObject.newInstance();
		ITArray array = TArray.newInstance();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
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
					if (_lev != 3 || parentId != 0 && memberParents.contains(uid)) {
						ITObject temp = TObject.newInstance();
						temp.putInt("uid", queryId);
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
								String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'",
										Integer.parseInt(map.get("parentId")));
								ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
								if (resultArray.size() == 0) {
									temp.putString("parentId_nick", "");
								} else {
									ITObject userData = resultArray.getTObject(0);
									temp.putString("parentId_nick", userData.getUtfString("nick"));
								}
							}
						} else {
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
						if (queryId > 0 && tag == queryId) {
							continue;
						}
						gm_key = GroupMemberCache.genKey(groupId, tag);
						map = jedis10.hgetAll(gm_key);
						if (map.size() == 0 || Integer.parseInt(map.get("opt")) == 2)
							continue;
						else {
							int parentId = Integer.parseInt(map.get("parentId"));
							if (_lev == 3 && (parentId == 0 || parentId != uid)) {
								continue;
							}
						}

						ITObject temp = TObject.newInstance();
						temp.putInt("uid", tag);
						temp.putInt("hp", Integer.parseInt(map.get("hp")));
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
								String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'",
										Integer.parseInt(map.get("parentId")));
								ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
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
		ITArray list = TArray.newInstance();
		List<Integer> t_list = Utility.getMemberParents(groupId, uid);
		if (t_list != null) {
			for (Integer n : t_list) {
				list.addInt(n);
			}
		}
		return list;
	}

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
		ITObject obj1 = TObject.newInstance();
		String qid_sql = "";
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		boolean self = (qid == 0 || qid == uid);
		ITArray arr1 = TArray.newInstance();
		if (self && gmb.lev == 3) {
			if (limit == 0) {
				ITObject obj = TObject.newInstance();
				obj.putInt("uid", uid);
				AccountBean acc = AccountCache.getAccount(uid);
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);
				obj.putInt("partnerLev", gmb.partnerLev);
				arr1.addTObject(obj);
			}
		}

		if (qid != uid) {
			if (qid > 0) {
				qid_sql = "AND uid=" + qid;
			}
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
					arr1.addTObject(obj);
				}
			}
		}
		obj1.putTArray("members", arr1);
		obj1.putInt("limit", limit);
		return obj1;
	}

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
	}
}
