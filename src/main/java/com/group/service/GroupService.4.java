package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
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
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import redis.clients.jedis.Jedis;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	/**
	 * Returns one page of a group's members for uid. limit is the row offset and num the page
	 * size. Totals are only filled on the first page (limit 0).
	 */
	public static final ITObject getMembers(int groupId, int uid, int limit, int num) throws Exception {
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
		sql = String.format("%s %s %s %s", sql, where, order_sql, limit_sql);
		if (limit == 0) {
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
					String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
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
						String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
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
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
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
				
                String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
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
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format(
								"select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,
								child_list2, tmpTagId);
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
		new RedisLock(gm_key,jedis10);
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
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format(
								"select uid,partnerLev from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,
								child_list2, tmpTagId);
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
		}
		// Errors are swallowed, so the result always holds at least tagId.
		list = list + "" + tagId;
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
	public static String  getMemberAllChildren3(int groupId, int tagId) {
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
					String strParentId = "" + arrayList.get(0);
					for (int i = 1; i < arrayList.size(); i++) {
						strParentId = strParentId + "," + arrayList.get(i);
					}
					arrayList.clear();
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
		String order_sql = "ORDER BY hp DESC,join_time,uid ASC";
		GroupCache.getGroup(groupId);
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, tagId);
		boolean mgr = mgr_gmb.lev < 3;
		String where = "FROM group_member WHERE groupId = " + groupId;
		long allOtherHp = 0;
		long allNum = 0;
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
					String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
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
							String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
							ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
							if (resultArray.size() == 0) {
								obj.putString("parentId_nick", "");
							} else {
								ITObject userData = resultArray.getTObject(0);
								obj.putString("parentId_nick", userData.getUtfString("nick"));
							}
						}
					}else if(mgr_gmb.lev < 3) {
						if (obj.getInt("lev")<=2 && tagId != obj.getInt("uid")) {
							AccountBean uid_acc = AccountCache.getAccount(tagId);
							obj.putInt("parentId", tagId);
							obj.putString("parentId_nick", uid_acc.nick);
							log.info("litte mgr uid:"+obj.getInt("uid"));
						}else if(obj.getInt("lev")==3&& tagId != obj.getInt("uid")) {
							AccountBean uid_acc = AccountCache.getAccount(tagId);
							obj.putInt("parentId", tagId);
							obj.putString("parentId_nick", uid_acc.nick);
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

			String sql = "SELECT uid ";
			String where = "FROM group_member WHERE groupId = " + groupId;
			String count_where = where;
			//获取自己的所有下级
			String childSql = GroupService.getMemberAllChildren3(groupId, uid);
			// The IN list always starts with uid, so the count includes uid itself.
			count_where = String.format(" %s and uid in (%s)", where,childSql);

			String count_sql = String.format(
					"SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",
					count_where, count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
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
}
