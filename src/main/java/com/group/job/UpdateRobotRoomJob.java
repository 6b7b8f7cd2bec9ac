/*
 * Runs as a Quartz job that keeps robot rooms of one fixed group supplied and expired; the job key
 * decides whether a run tears down aged robot rooms or opens new ones. Rooms are Redis hashes,
 * indexed in the group's rooms sorted set by a score of pid*10000 plus an offset, and every change
 * is announced through GroupPublisherService or a publish on the mgr_group channel.
 * createRobotRoom picks robots from a per-game hash in group1_db2 and skips any robot whose
 * wokelock key is set. createGroupRoom takes its room id from free_room, and updateRobotRoom
 * returns that id when it tears the room down. getRobot and createRobot keep a separate free_robot
 * pool stocked with accounts registered from old_account rows, and updateRedisMap seats such
 * robots in every seat of a room.
 */
package com.group.job;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.group.service.GroupPublisherService;
import com.group.service.GroupRoomService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.core.util.MD5;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;
import com.taurus.web.WebException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

import redis.clients.jedis.Jedis;

public class UpdateRobotRoomJob implements Job{
	private Logger logger = Logger.getLogger(UpdateRobotRoomJob.class);
	
	/**
	 * Pub/sub channel on group1_db11 that carries the room-update notices built by updateRoomEvt.
	 */
	public static final String CHANNEL_NAME					= "mgr_group";			
	private static final String CMD_DEL_ROOM				= "del_room"; 				//删除房间
	private static final String CMD_UPDATE_ROOM				= "update_room"; 			//更新房间
	
	/**
	 * Indexed by the group's dissolve_opt minus one, so option 1 gives "30" and option 4 gives
	 * "180"; KICK_TIME is indexed the same way by kick_opt, and an option outside 1..4 throws
	 * ArrayIndexOutOfBoundsException in createGroupRoom.
	 */
	private static final String[] DISMISS_TIME = new String[]{"30", "60", "90", "180"};
	private static final String[] KICK_TIME = new String[]{"30", "60", "120", "180"};
	
	/**
	 * Writes the round field on the default Redis connection, then bumps cache_ver and publishes
	 * an update for the room.
	 */
	private void updateRound(String roomKey, int groupId, String roomid, int round) {
		Redis.use().hset(roomKey, "round", Integer.toString(round));
		roomUpdateEvent(roomKey, groupId, roomid);
	}
	
	/**
	 * Copies the list into a TArray in list order, so seat and player arrays built in parallel
	 * stay aligned index by index.
	 */
	public static final ITArray toTArray(List<Integer> list)
	{
		ITArray result = new TArray();
		for (Integer value: list)
			result.addInt(value);
		return result;
	}
	
	/**
	 * Each of seats 1..maxPlayers gets a robot from getRobot, which returns 0 when none is usable,
	 * so a seat can hold id 0. The caller's redis_room_map is filled in place with players and
	 * seats JSON and written to roomKey, and the round is then reset to 0, which also publishes
	 * the change.
	 */
	public void updateRedisMap(int groupId, String roomId, String roomKey, Map<String, String> redis_room_map, int maxPlayers) {
		Map<Integer, Integer> playerMapBySeat = new HashMap<>();
		for (int i=1; i <= maxPlayers; i++) {
			int robotId = getRobot(maxPlayers);
			playerMapBySeat.put(i, robotId);
		}
        // seat_list and player_list are filled from the same entries, so position i of each
        // describes one seat.
        Iterator<Map.Entry<Integer, Integer>> it = playerMapBySeat.entrySet().iterator();  
        List<Integer> seat_list = new ArrayList<>();
        List<Integer> player_list = new ArrayList<>();
        while(it.hasNext()){  
            Map.Entry<Integer, Integer> entry = it.next();  
            seat_list.add(entry.getKey());
            player_list.add(entry.getValue());
        }  
        redis_room_map.put("players", toTArray(player_list).toJson());
        redis_room_map.put("seats", toTArray(seat_list).toJson());

		Redis.use().hmset(roomKey, redis_room_map);

		updateRound(roomKey, groupId, roomId, 0);
	}
	
	/**
	 * 通知客户端房间更新事件
	 */
	public void roomUpdateEvent(String roomKey, int groupId, String roomid)
	{
		// cache_ver is bumped before the notice goes out, so the stored version already reflects
		// the change when the message is sent.
		Redis.use("group1_db0").hincrBy(roomKey, "cache_ver", 1L);
		updateRoomEvt(groupId, roomid);
	} 
	
	/**
	 * 更新房间事件
	 */
	public static void updateRoomEvt(int groupId, String roomid)
	{
		// Group 0 gets no notice and nothing is published.
		if (groupId == 0)return;
		ITObject data = TObject.newInstance();
		data.putInt("gid", groupId);
		data.putUtfString("roomid", roomid);
		data.putUtfString("cmd", CMD_UPDATE_ROOM);
		Redis.use("group1_db11").publish(CHANNEL_NAME, data.toJson());
	}

	@Override
	public void execute(JobExecutionContext context) {
		// The job key name picks the task; any other name makes the run do nothing.
		JobKey jobKey = context.getJobDetail().getKey();
		if(jobKey.getName().equals("update_robot_room")) {
			updateRobotRoom();			
		}
		else if(jobKey.getName().equals("create_robot_room")) {
			//创建机器人房间
			createRobotRoom();
		}
	}

	/**
	 * Tears down robot rooms of the fixed group that are more than 20 seconds old, except rooms
	 * that hold exactly two players or lack create_time or game.
	 */
	public void updateRobotRoom() {
		// All three pooled connections are borrowed up front and returned in the finally block,
		// including after the early returns below.
		Jedis js2  = Redis.use("group1_db2").getJedis();
		Jedis js0  = Redis.use("group1_db0").getJedis();
		Jedis js11  = Redis.use("group1_db11").getJedis();
		String wokelock = "wokelock";
		try{
			int groupId = 426149;
			String gp_key = GroupCache.genPidsKey(groupId);
			// Only play ids whose score in the group's pids set lies between 9 and 66 inclusive
			// are swept.
			Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 9.0, 66.0);
			if (pids.size() == 0) {
				return;
			}
		
			GroupBean gb = GroupCache.getGroup(groupId);
			if (gb == null) {
				return;
			}
		
			for (String str : pids) {
				int pid = Integer.parseInt(str);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
				// Rooms of one play are scored pid*10000 plus an offset, so pid 12 covers scores
				// 120000..129999; createGroupRoom adds 1101, which places pid 12's rooms at
				// 121101.
				int min_value = pid*10000;
				int max_value = pid*10000+9999;
				String grooms_key = GroupCache.genRoomsKey(groupId);
				Set<String> rooms = js11.zrevrangeByScore(grooms_key, max_value,min_value);
				// Seconds since the epoch, the same unit createGroupRoom uses for create_time.
				long sttime = System.currentTimeMillis()/1000;
				for (String room : rooms) {
					List<String> room_list = js0.hmget(room, "robot","status","create_time","id","players","game");
					String robot = room_list.get(0);
					if (robot == null) {
						continue;
					}
					ITArray players = TArray.newFromJsonData(room_list.get(4));
					if(players.size() == 2) {
						continue;
					}
					String roomtime = room_list.get(2);
					if (roomtime == null) {
						continue;
					}
					String gameid = room_list.get(5);
					if (gameid == null) {
						continue;
					}
					String roomId = room_list.get(3);
					int time = Integer.parseInt(roomtime);
					// Example: a room created at 1000 is torn down on any run where the current
					// second is past 1020.
					if (time +  20 < sttime) {
						if(players.size() > 0) {
							// The first player is the robot that createGroupRoom puts in seat 1.
							// Only an existing lock is touched: it is rewritten with a 20-second
							// expiry, so createRobotRoom can pick that robot again about 20
							// seconds later instead of after the rest of its 15-minute lock.
							String s = js2.get(wokelock + players.get(0));
							if(StringUtil.isNotEmpty(s)) {								
								js2.set(wokelock + players.get(0), "1");
								js2.expire(wokelock + players.get(0), 20);
							}	
						}
						// Listeners are told first, then the room leaves the sorted set, is marked
						// status 3 with a bumped cache_ver, expires after 20 seconds, and its id goes
						// back to free_room.
						GroupPublisherService.delRoomEvt(groupId, roomId);
						js11.zrem(grooms_key,  room);
						Redis.use().hset(room, "status", "3");//销毁状态
						Redis.use().hincrBy(room, "cache_ver", 1L);
						Redis.use().expire(room, 20);
						Redis.use("group1_db1").lpush("free_room", roomId);
					}
				}
			} 
		}catch (Exception e) {
            // Any failure ends the rest of the sweep; rooms already handled stay torn down.
            e.printStackTrace();
        }finally{
        	js0.close();
        	js2.close();
        	js11.close();
        }
	}
	
	/**
	 * Picks five play ids at random, with repeats possible, from the fixed group's plays whose
	 * gameId is 10 or 22, and for each one tries to open a room around an unlocked robot.
	 */
	public void createRobotRoom() {
		
		Jedis js2  = Redis.use("group1_db2").getJedis();
		Jedis js11  = Redis.use("group1_db11").getJedis();
		String wokelock = "wokelock";
		try{			
			int robotid = 0;
			String allrobotkeys = "{robot426149}";
			int groupid = 426149;
			Set<String> playKeys = js11.keys("g{426149}:play:*");
			List<Integer> okpids = new ArrayList<Integer>();
			for(String playKey : playKeys) {
				// A play hash without gameId makes parseInt throw, which ends the whole run in the
				// catch below.
				String gameId = js11.hget(playKey,"gameId");
				if(Integer.parseInt(gameId) == 10) {
					String rpid = js11.hget(playKey,"id");
					okpids.add(Integer.parseInt(rpid));
				}
				if(Integer.parseInt(gameId) == 22) {
					String rpid = js11.hget(playKey,"id");
					okpids.add(Integer.parseInt(rpid));
				}
			}
			List<Integer> plist = new ArrayList<Integer>();
			// If no play qualifies, nextInt(0) throws IllegalArgumentException and the run ends in
			// the catch without creating anything.
			plist.add(okpids.get(new Random().nextInt(okpids.size())));
			plist.add(okpids.get(new Random().nextInt(okpids.size())));
			plist.add(okpids.get(new Random().nextInt(okpids.size())));
			plist.add(okpids.get(new Random().nextInt(okpids.size())));
			plist.add(okpids.get(new Random().nextInt(okpids.size())));
			
			for(Integer pid : plist) {
				//获取 gameid
				String gameId = js11.hget("g{426149}:play:"+pid,"gameId");
				Map<String,String> jsRobot = js2.hgetAll(allrobotkeys+gameId); 
				for(String key : jsRobot.keySet()) {
					// Each unlocked robot passes with a chance of 20 in 60, one in three, and the
					// last one to pass in hash iteration order becomes robotid.
					int tr = new Random().nextInt(60);
					String tmp = js2.get(wokelock+key);
					if(StringUtil.isEmpty(tmp) && tr < 20) {
						robotid = Integer.parseInt(key);
					}
				}
				
				if(robotid > 0) {
					
					// Under the pid*10000 scheme, scores 100000..999999 cover pids 10 through 99,
					// whatever the offset.
					int min_value = 100000;
			        int max_value = 999999;
					String grooms_key = GroupCache.genRoomsKey(groupid);
					Set<String> rooms = js11.zrevrangeByScore(grooms_key, max_value,min_value);
					boolean flag = true;
					for (String room : rooms) {
						List<String> room_list = Redis.use("group1_db0").hmget(room, "robot","players");
						String robot = room_list.get(0);
						if (robot == null) {
							continue;
						}
						String playerstr = room_list.get(1);
						// Word boundaries stop partial matches: robot 123 matches [123,45] but not
						// [1234].
						if(playerstr.matches(".*\\b" + robotid + "\\b.*")) {
							flag = false ;
							break;
						}
					}
					
					// Either way the robot is locked for 900 seconds, so a robot already seated in
					// a room is not tried again for 15 minutes.
					if(flag) {
						//创建房间  考虑过期时间15 分钟
						js2.set(wokelock+robotid, "1");
						js2.expire(wokelock+robotid,60*15);
						// A failure inside, such as a missing play, no free id or no server,
						// propagates to the catch and stops the remaining picks.
						createGroupRoom(groupid,pid,robotid);											

					}else {
						//锁定 不可用的 突破时间  
						js2.set(wokelock+robotid, "1");
						js2.expire(wokelock+robotid,60*15);
					}
								
				}
			}			
				
				
				
		}catch (Exception e) {
            e.printStackTrace();
        }finally{
        	js2.close();
        	js11.close();
        }
	}
	
	
	
	
	/**
	 * Opens one robot room for play pid. It builds the room hash from the play, game and group
	 * settings, with the robot alone in seat 1, then indexes the room and announces it, returning
	 * the key, for example room:123456. It throws WebException 1007 for a missing play, 1 for an
	 * empty free_room and 6 when no server is found.
	 */
	private String createGroupRoom(int groupId, int pid, int robotid) throws  Exception{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
		GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
		if (gpb == null) {
			throw new WebException(1007);
		}
		
		int gameId = gpb.gameId;
		GameBean gb = GameCache.getGame(gameId);
		
		String grooms_key = GroupCache.genRoomsKey(groupId);
		
		GroupBean group = GroupCache.getGroup(groupId);
		// configData is trimmed and extended below and stored as the room's options JSON.
		ITObject configData = TObject.newFromJsonData(gpb.config);
		int maxPlayers = gpb.maxPlayers;
		
		int opt = configData.getInt("opt");
		
		String owner_session = AccountCache.genKey(group.owner);
		//解散和踢人时间
		int dissolve_opt = group.dissolve_opt;
		int kick_opt = group.kick_opt;
		//创建房间  
		// The id leaves free_room while the room lives; updateRobotRoom pushes it back at teardown.
		String newRoomId = Redis.use("group1_db1").rpop("free_room");
		if (newRoomId == null) {
			throw new WebException(1);
		}
		String room_key = "room:" + newRoomId;
		String svr = GroupRoomService._getSvr(jedis0,gb);
		if (svr == null) {
			// The id goes back with lpush at the head while rpop takes from the tail, so it is
			// reused after the ids already queued.
			Redis.use("group1_db1").lpush("free_room", newRoomId);	
			throw new WebException(6);
		}
		// The price key is built from opt and seat count: opt 2 with 4 players reads pay2_4. A
		// missing entry is stored as the string null.
		Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
		long time = System.currentTimeMillis() / 1000;
		Map<String, String> roomMap = new HashMap<String, String>();
		//机器人标记
		roomMap.put("robot","1");
		// Math.random() lies in [0,1), so the value lies in [20,60) before truncation; 0.3 gives
		// 0.8*40 = 32.
		int robot_existTime =(int) ((Math.random()+0.5)*40);
		roomMap.put("robot_existTime", robot_existTime+"");
		roomMap.put("id", newRoomId);
		roomMap.put("owner",owner_session);
		roomMap.put("svr",svr);
		roomMap.put("AA", "0");
		roomMap.put("pay",pay+"");
		roomMap.put("agent", "1");
		roomMap.put("group", groupId + "");
		roomMap.put("gpid", pid + "");
		roomMap.put("payer", group.owner+"");
		roomMap.put("maxPlayers", maxPlayers+"");
		roomMap.put("times", gb.opt.get(opt) + "");
		roomMap.put("opt",opt+"");
		roomMap.put("status", "0");
		roomMap.put("hpOnOff",gpb.hpOnOff+"");
		roomMap.put("rewardType", gpb.rewardType+"");
		roomMap.put("rewardValueType", gpb.rewardValueType+"");
		roomMap.put("xipai_rewardType", gpb.xipai_rewardType+"");
		roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType+"");
		roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt - 1]);
		roomMap.put("kick_time",  KICK_TIME[kick_opt - 1]);
		roomMap.put("hp_times",  gpb.hp_times + "");
		// With hp on, hpConfig is nested into options as hpData, and its limitInRoom, when
		// present, is also copied to a top-level field.
		if(gpb.hpOnOff == 1) {
			ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
			if (hpObj.getInt("limitInRoom") != null) {
				roomMap.put("limitInRoom", hpObj.getInt("limitInRoom") + "");
			}
			configData.putTObject("hpData", hpObj);
		}
		// opt and AA are stored as their own fields, so they are removed from the options JSON.
		configData.del("opt");
		configData.del("AA");
		roomMap.put("options",configData.toJson());
		roomMap.put("game",gameId+"");
		roomMap.put("open","1");
		roomMap.put("round","0");
		roomMap.put("create_time", time + "");
		roomMap.put("cache_ver", "1");
		//房间 玩家信息 默认机器人 当前在房间1号位置
		
		List<Integer> seat_list = new ArrayList<>();
        List<Integer> player_list = new ArrayList<>();
        seat_list.add(1);
        player_list.add(robotid);
        
        roomMap.put("players", toTArray(player_list).toJson());
        roomMap.put("seats", toTArray(seat_list).toJson());
        // A reused id's torn-down hash may still be expiring; it goes first, so the new room keeps no TTL.
        jedis0.del(room_key);
        jedis0.hmset(room_key, roomMap);
		//加入到创建队列 中
        Redis.use("group1_db11").zadd(grooms_key, pid*10000+1101, room_key);
		GroupPublisherService.addRoomEvt(groupId, newRoomId);
		return room_key;
		}finally {
			jedis0.close();
		}
	}
	
	/**
	 * Returns a robot account id from free_robot, or 0 when the pool cannot supply one. A short
	 * pool calls createRobot first. A popped id is used only if it has a cached account whose
	 * portrait downloads within 5-second timeouts and whose MD5 is not one of the listed digests;
	 * rejected ids are not returned to the pool.
	 */
	public int getRobot(int maxPlayers) {
		long freeRobotNum = Redis.use("group1_db1").scard("free_robot");
		if (freeRobotNum < maxPlayers) {
			long useRobotNum = Redis.use("group1_db1").scard("used_robot");
			// The count only feeds a warning and does not stop robot creation.
			if (useRobotNum >= 100) {
				logger.warn("robot not enough, cur used robot " + useRobotNum);
			}

			// 没有了就创建
			try {
				createRobot();
				freeRobotNum = Redis.use("group1_db1").scard("free_robot");
				if (freeRobotNum < maxPlayers) {
					logger.error("create robot failed............");
					return 0;
				}
			} catch (Exception e) {
				// A creation failure is logged, and the method goes on with the count measured
				// before the attempt.
				logger.error(e);
			}
		}

		try {
			while (freeRobotNum > 0) {
				String strRobotId = Redis.use("group1_db1").spop("free_robot");
				// The count is read again after each pop, so the loop ends once the set is empty
				// even if every popped robot is rejected.
				freeRobotNum = Redis.use("group1_db1").scard("free_robot");

				if (StringUtil.isEmpty(strRobotId))
					createRobot();
				else {
					AccountBean acc_bean = AccountCache.getAccount(Integer.parseInt(strRobotId));
					// An id with no cached account is dropped: it has already been popped, and the
					// loop moves on.
					if (acc_bean != null) {
						URL url = null;
						try {
							url = new URL(acc_bean.portrait);
							URLConnection conn = url.openConnection();
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							InputStream in = conn.getInputStream();// 转换为字节输入流
							String body = inputStreamToString(in);
							String md5 = MD5.getInstance().getHash(body);
							// The portrait body is hashed and compared with fixed digests; a match
							// rejects the robot, and so does any download error.
							if (md5.equals("787d66f3fdfa8df70795629c62a3a850") // 无效头像
									|| md5.equals("f1fce77813a0fc9660c76d523813bb59") // 无效头像
									|| md5.equals("d629ac346299c2640dfb6e8fd4232646") // 无效头像
									|| md5.equals("1e76068afc60d7dcff851936b3c2b24b") // 无效头像
							) {
								url = null;
							}
						} catch (Exception e) {
							url = null;
						}

						if (url == null) {
							logger.error("robot head error, this robot:" + strRobotId + " will not use");
							continue;
						}

						// An accepted id moves to used_robot and keeps any fake_hp it already has;
						// only a missing one is generated below.
						Redis.use("group1_db1").sadd("used_robot", strRobotId);
						int robotId = Integer.parseInt(strRobotId);

						String fakeHp = Redis.use("group1_db10").hget("fake_" + strRobotId,
								"fake_hp");
						if (StringUtil.isEmpty(fakeHp)) {
							// A random value in 0..9,999,999, written only when the robot has none
							// yet.
							int fake_hp = (int) (Math.random() * 10000000);
							Redis.use("group1_db10").hset("fake_" + strRobotId,
									"fake_hp", Integer.toString(fake_hp));
						}

						return robotId;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
			return 0;
		}

		return 0;
	}
	
	
	/**
	 * Registers 100 robot accounts. Names and portraits from old_account rows are shuffled
	 * separately, so a robot's name and portrait come from unrelated rows. Each account gets a
	 * session hash, joins free_robot and receives a new fake_hp. The first failure is rethrown and
	 * stops the batch, and accounts made before it stay in the pool.
	 */
	public final void createRobot() throws Exception {
		int num = 100;

		int create_num = 0;

		// Passed to create_register and stored as the account's regTime field.
		int regTime = 9999;

		try {
			String listSql = "select * from old_account";

			ITArray resultArray = DataBase.use().executeQueryByTArray(listSql);
			ArrayList<String> nameList = new ArrayList<String>();
			ArrayList<String> headList = new ArrayList<String>();
			for (int i = 0; i < resultArray.size(); i++) {
				ITObject userData = resultArray.getTObject(i);

				String nick = userData.getUtfString("nick");
				nameList.add(nick);
				String head = userData.getUtfString("portrait");
				headList.add(head);
			}
			Collections.shuffle(nameList);
			Collections.shuffle(headList);
			while (true) {

				if (create_num >= num) {
					break;
				}

				// create_register takes entries off both lists, so each later call has fewer
				// candidates.
				int accountid = create_register(regTime, "<robot-password>", nameList, headList);

				// get user data
				AccountBean acc_bean = AccountCache.getAccount(accountid);
				if (acc_bean == null) {
					// When the account cache has nothing for the new id, the session is rebuilt
					// from the inserted row; no row means WebException(1).
					String sql = String.format("SELECT * FROM account WHERE id ='%d'", accountid);
					ITArray accountRows = DataBase.use().executeQueryByTArray(sql);

					if (accountRows.size() == 0)
						throw new WebException(1);
					ITObject userData = accountRows.getTObject(0);
					// update user data
					UpdateUserData(userData, accountid);

					acc_bean = AccountCache.getAccount(accountid);
				}

				// add to free robot set
				Redis.use("group1_db1").sadd("free_robot", Integer.toString(acc_bean.id));

				// generate fake hp for this robot
				int fake_hp = (int) (Math.random() * 10000000);
				Redis.use("group1_db10").hset("fake_" + acc_bean.id, "fake_hp",
						Integer.toString(fake_hp));

				create_num++;

			}

		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/*
	 * 更新用户数据
	 */
	private final int UpdateUserData(ITObject reqData, long id) throws Exception {
		// Copies acc, portrait, nick, sex and an optional diamo from the row into a new session
		// object with mng 0, type 0 and invitation 1, then writes it through updateSession.
		ITObject userData = TObject.newInstance();
		// 0、id
		userData.putInt("id", (int) id);

		// 1、acc
		userData.putUtfString("acc", reqData.getUtfString("acc"));

		// 2、头像
		userData.putUtfString("portrait", reqData.getUtfString("portrait"));

		// 3、昵称
		userData.putUtfString("nick", reqData.getUtfString("nick"));

		// 4、性别
		int sex = reqData.getInt("sex");
		// A sex of 0 is stored as 1, and reqData itself is changed to match.
		if (sex == 0) {
			sex = 1;
			reqData.putInt("sex", sex);
		}
		userData.putInt("sex", sex);

		// 5、mng
		userData.putInt("mng", 0);

		// 6、类型
		userData.putInt("type", 0);
		
		if (reqData.containsKey("diamo"))
			userData.putInt("diamo", reqData.getInt("diamo"));

		//是否可用邀请码
		userData.putInt("invitation", 1);
		// 更新会话
		updateSession(userData, (int) id);

		return (int) id;
	}

	/*
	 * 更新会话数据
	 */
	private static String updateSession(ITObject userData, int id) {
		// Flattens userData into string fields, writes them to the account's session hash in
		// group1_db0, bumps its cache version through BaseCache and returns the session key.
		String session = AccountCache.genKey(id);
		Map<String, String> map = new HashMap<>();
		Utils.objectToMap(userData, map);

		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			jedis0.hmset(session, map);
			BaseCache.updateCacheVer(jedis0, session);
		} finally {
			jedis0.close();
		}

		return session;
	}

	private static String inputStreamToString(InputStream inputStream) {
		StringBuffer buffer = new StringBuffer();
		try (inputStream) {
			// 注意中文乱码问题 这里写的是utf-8
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String str = null;
			// Lines are joined without their terminators, so the hash covers the text with line
			// breaks removed. A read error returns whatever was read so far, and the stream is closed.
			while ((str = bufferedReader.readLine()) != null) {
				buffer.append(str);
			}
			// 记得关闭流
			bufferedReader.close();
			inputStreamReader.close();
			inputStream.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 返回最后的拼接好的字符串
		return buffer.toString();

	}

	/*
	 * 创建注册账号
	 */
	private final int create_register(int regTime, String password, ArrayList<String> nickList, ArrayList<String> headList)
			throws Exception {
		// Creates one robot account row plus its session and returns the id. An id is accepted
		// only when no account row uses it. Ids found in use are dropped, and ids left unexamined
		// go back to the head of free_account.
		int count = 0;
		long id = 0;
		ArrayList<String> list = new ArrayList<String>();
		// Up to 10 ids are taken from the tail of free_account. If none of them is free, id stays 0.
		for (int i = 0; i < 10; i++) {
			String strId = Redis.use("group1_db1").rpop("free_account");
			if (StringUtil.isEmpty(strId))
				break;
			list.add(strId);
		}
		Collections.shuffle(list);
		while (list.size() > 0) {
			id = Long.parseLong(list.remove(0));
			String sql = "SELECT id FROM account WHERE id =" + id;
			ITArray resultArray = DataBase.use().executeQueryByTArray(sql);
			if ((resultArray.size() == 0) || (count++ > 10))
				break;
			id = 0;
		}
		for (int i = 0; i < list.size(); i++) {
			Redis.use("group1_db1").lpush("free_account", list.get(i));
		}
		
		// 2、初始化用户数据
		if (id == 0)
			throw new WebException(1);
		ITObject userData = TObject.newInstance();
		userData.putInt("id", (int) id);
		userData.putUtfString("acc", "" + id);
		userData.putUtfString("portrait", "");
		// Portrait candidates are taken off the list until one downloads within 5-second timeouts
		// and does not hash to a listed digest; if the list runs out, portrait stays empty.
		while (headList.size() > 0) {
			String head = null;
			try {
				head = headList.remove(0);
				URL url = new URL(head);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				InputStream in = conn.getInputStream();// 转换为字节输入流
				String body = inputStreamToString(in);
				String md5 = MD5.getInstance().getHash(body);
				if (md5.equals("787d66f3fdfa8df70795629c62a3a850") // 无效头像
						|| md5.equals("f1fce77813a0fc9660c76d523813bb59") // 无效头像
						|| md5.equals("d629ac346299c2640dfb6e8fd4232646") // 无效头像
						|| md5.equals("1e76068afc60d7dcff851936b3c2b24b") // 无效头像
				) {
					head = null;
				}
			} catch (Exception e) {
				head = null;
			}

			if (head != null) {
				userData.putUtfString("portrait", head);
				break;
			}
		}
		String nick = "";
		if (nickList.size() > 0) {
			nick = nickList.remove(0);
		}
		// Characters other than ASCII letters, digits and CJK ideographs U+4E00..U+9FA5 become
		// spaces, so "Tom_★" becomes "Tom" followed by two spaces.
		nick = nick.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", " ");
		userData.putUtfString("nick", nick);
		userData.putInt("sex", 1);
		userData.putInt("diamo", 0);
		userData.putInt("mng", 0);
		userData.putInt("regTime", regTime);
		userData.putInt("type", 0);
		// Only an MD5 digest of the password is stored.
		userData.putUtfString("password", Utils.getMD5Hash(password));
		long reg_time = System.currentTimeMillis() / 1000;
		userData.putLong("reg_time", reg_time);
		logger.info("create robot account:" + id);
		int result = DataBase.use().insert("account", userData);
		// An insert result of -1 stops the registration with WebException(1) before any session is
		// written.
		if (result == -1)
			throw new WebException(1);
		// 4、session
		//是否可用邀请码
		userData.putInt("invitation", 1);
		updateSession(userData, (int) id);

		return (int) id;
	}

	
}
