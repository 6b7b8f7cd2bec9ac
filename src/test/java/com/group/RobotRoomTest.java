/*
 * Tests UpdateRobotRoomJob against the fixed group 426149 and the Quartz wiring set up by
 * MainServer.initJob. robotGroup first clears the group's Redis keys and database rows. It then
 * seeds free room ids, game servers and robot pools, creates the group through create_group, and
 * adds one hp play each for games 10, 22 and 11, recording pid → game in gameOf. The tests run
 * createRobotRoom and updateRobotRoom directly or through execute. They then read room hashes in
 * db0, the rooms index in db11, robot locks in db2 and the free_room list in db1.
 */
package com.group;

import static com.group.PlaysTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.job.UpdateRobotRoomJob;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

import redis.clients.jedis.Jedis;

class RobotRoomTest extends GroupTestBase {
    /**
     * Group id requested through create_group's "num". Its old keys and rows are removed first.
     */
    static final int G = 426149;
    static final Redis R2 = Redis.use("group1_db2"), R10 = Redis.use("group1_db10");
    static final String ROOMS = GroupCache.genRoomsKey(G);
    static int owner;
    /**
     * Maps each play's pid to its game, so a room's "gpid" can be traced back to a game.
     */
    static final Map<Integer, Integer> gameOf = new HashMap<>();

    /** Group 426149 made afresh through the program, plays of games 10, 22 and 11, and what other servers provide. */
    @BeforeAll
    static synchronized void robotGroup() throws Exception {
        // A nonzero owner means the setup already ran. The synchronized method keeps two calls
        // from both running it.
        if (owner != 0) {
            return;
        }
        owner = newUser("robot owner");
        // base is a multiple of 60, so the 60 robot ids per game, game * 10000000 + base + i,
        // never overlap between runs. For example, base 120 gives game 10 the ids 100000120 to
        // 100000179. base + i stays below 10000000, so dividing by 10000000 gives back the game.
        int base = new Random().nextInt(100000) * 60;
        // 200 free room ids, 700000000 + base + 0 to 199, replace the list.
        try (Jedis j11 = R11.getJedis(); Jedis j10 = R10.getJedis(); Jedis j2 = R2.getJedis(); Jedis j1 = R1.getJedis()) {
            j1.del("free_room");
            for (int i = 0; i < 200; i++) {
                j1.lpush("free_room", "" + (700000000 + base + i));
            }
            for (String k : j11.keys("g{" + G + "}*")) {
                j11.del(k);
            }
            for (String k : j10.keys("g{" + G + "}*")) {
                j10.del(k);
            }
            for (String k : j2.keys("{robot" + G + "}*")) {
                j2.del(k);
            }
            // The rows are deleted so create_group can take id 426149 again.
            DataBase.use().executeUpdate("DELETE FROM groups WHERE id = ?", G);
            DataBase.use().executeUpdate("DELETE FROM group_member WHERE groupId = ?", G);
            j1.sadd("lh_ids", "" + G);
            ok(owner, "group/create_group", "name", "robots", "type", 1, "pay_type", 1, "num", G);
            for (int game : new int[] { 10, 22, 11 }) {
                seedGame(game);
                // Each game gets a server hash gsvr:<game> and a game_svr:<game> zset listing it.
                // A robot room's "svr" must name this hash.
                R0.hset("gsvr:" + game, "host", "127.0.0.1");
                R0.zadd("game_svr:" + game, 1, "gsvr:" + game);
                for (int i = 0; i < 60; i++) {
                    j2.hset("{robot" + G + "}" + game, "" + (game * 10000000 + base + i), "1");
                }
                gameOf.put(addPlay(owner, G, game, 1, params("opt", 1)).getInt("pid"), game);
            }
        }
    }

    /**
     * Deletes the old hash first so no stale field survives, then writes the room through room()
     * with its id, game 10 and create_time in seconds.
     */
    static void oldRoom(String id, int score, long time, String robot, String players) {
        try (Jedis j = R0.getJedis()) {
            j.del("room:" + id);
        }
        room("room:" + id, G, score, robot, players);
        R0.hset("room:" + id, "id", id);
        R0.hset("room:" + id, "game", "10");
        R0.hset("room:" + id, "create_time", "" + time);
    }

    /**
     * Tells whether the room key is still in the group's rooms index.
     */
    static boolean indexed(String room) {
        try (Jedis j = R11.getJedis()) {
            return j.zscore(ROOMS, room) != null;
        }
    }

    /** In group 426149 plays of games 10 and 22 get robot rooms (hash, index, add_room, robot locked), game 11 none. */
    @Test
    void robotRoomsForGames10And22() throws Exception {
        Set<Integer> games = new java.util.HashSet<>();
        // Which play createRobotRoom serves can vary, so it runs up to 20 rounds until rooms for
        // both games 10 and 22 appear. A room for game 11 would put 11 in the set and fail the
        // equality check.
        for (int i = 0; i < 20 && games.size() < 2; i++) {
            for (ITObject e : events(G, () -> new UpdateRobotRoomJob().createRobotRoom())) {
                if (!"add_room".equals(e.getUtfString("cmd"))) {
                    continue;
                }
                String key = "room:" + e.getUtfString("roomid");
                Map<String, String> r = R0.hgetAll(key);
                int pid = Integer.parseInt(r.get("gpid")), game = gameOf.get(pid);
                games.add(game);
                // Strips the brackets from the single player, for example "[100000123]", to get
                // the robot id. Dividing by 10000000 gives its game.
                String robot = r.get("players").replaceAll("[\\[\\]]", "");
                assertEquals(game, Integer.parseInt(robot) / 10000000, "robot of the play's game");
                // pay 3 comes from pay1_2, and times 8 comes from opt1. "owner" holds the owner's
                // account key and "payer" holds the plain uid.
                assertEquals("1 [1] 0 " + G + " " + game + " gsvr:" + game + " 3 8 " + AccountCache.genKey(owner) + " " + owner,
                        r.get("robot") + " " + r.get("seats") + " " + r.get("status") + " " + r.get("group") + " "
                                + r.get("game") + " " + r.get("svr") + " " + r.get("pay") + " " + r.get("times") + " "
                                + r.get("owner") + " " + r.get("payer"));
                try (Jedis j = R11.getJedis()) {
                    assertEquals(pid * 10000 + 1101.0, j.zscore(ROOMS, key));
                }
                try (Jedis j = R2.getJedis()) {
                    // The seeding keeps TTLs above 800 s of a 15-minute (900 s) lock.
                    assertTrue(j.ttl("wokelock" + robot) > 800, "robot locked for 15 min");
                }
                try (Jedis j = R1.getJedis()) {
                    assertFalse(j.lrange("free_room", 0, -1).contains(e.getUtfString("roomid")), "a live room's id is not free");
                }
            }
        }
        assertEquals(Set.of(10, 22), games);
    }

    /** Rule: robot rooms older than 20 s are torn down; fresh, two-player and non-robot rooms are kept. */
    @Test
    void tearsDownOnlyOldLoneRobotRooms() throws Exception {
        int pid = gameOf.keySet().iterator().next();
        long now = System.currentTimeMillis() / 1000;
        List<ITObject> ev = events(G, () -> {
            // Four rooms: 910001 is old with one robot player, 910002 is fresh, 910003 has two
            // players, and 910004 has no robot flag. 7001's lock is set to 900 s so its shortening
            // can be seen.
            oldRoom("910001", pid * 10000 + 1501, now - 100, "1", "[7001]");
            oldRoom("910002", pid * 10000 + 1502, now, "1", "[7002]");
            oldRoom("910003", pid * 10000 + 1503, now - 100, "1", "[7003,7004]");
            oldRoom("910004", pid * 10000 + 1504, now - 100, null, "[7005]");
            try (Jedis j = R2.getJedis()) {
                j.setex("wokelock7001", 900, "1");
            }
            new UpdateRobotRoomJob().updateRobotRoom();
        });
        List<String> dels = new ArrayList<>();
        for (ITObject e : ev) {
            if ("del_room".equals(e.getUtfString("cmd"))) {
                dels.add(e.getUtfString("roomid"));
            }
        }
        assertTrue(dels.contains("910001"));
        assertFalse(dels.contains("910002") || dels.contains("910003") || dels.contains("910004"));
        // The torn-down room has status "3", is unindexed, has its id back in free_room, and its
        // hash expires within 20 s.
        assertEquals("3", R0.hget("room:910001", "status"));
        assertFalse(indexed("room:910001"));
        try (Jedis j0 = R0.getJedis(); Jedis j2 = R2.getJedis(); Jedis j1 = R1.getJedis()) {
            assertTrue(j1.lrange("free_room", 0, -1).contains("910001"), "the id is free again");
            assertTrue(j0.ttl("room:910001") > 0 && j0.ttl("room:910001") <= 20);
            assertTrue(j2.ttl("wokelock7001") <= 20, "the robot's lock is cut to 20 s");
            // Removes every copy of 910001 from free_room and appends one at the right end, so the
            // list holds it exactly once.
            j1.lrem("free_room", 0, "910001");
            j1.rpush("free_room", "910001");
        }
        // Runs createRobotRoom up to 20 times until a new room reuses 910001 and its status leaves
        // "3".
        for (int i = 0; i < 20 && "3".equals(R0.hget("room:910001", "status")); i++) {
            new UpdateRobotRoomJob().createRobotRoom();
        }
        try (Jedis j0 = R0.getJedis()) {
            // A TTL of -1 means the key exists with no expiry, so the reused room's hash lost the
            // old room's expiry.
            assertEquals("0", j0.hget("room:910001", "status"), "the freed id is taken while its old hash still expires");
            assertEquals(-1, j0.ttl("room:910001"), "the new room's hash does not expire with the old one");
        }
        for (String id : new String[] { "910002", "910003", "910004" }) {
            assertEquals("0", R0.hget("room:" + id, "status"));
            assertTrue(indexed("room:" + id));
        }
    }

    /** initJob's Quartz scheduler runs both jobs, and execute does the work its job name picks. */
    @Test
    void quartzRunsJobsByName() throws Exception {
        // initJob starts the default scheduler. The listener records the context of each job that
        // ran without an exception, and the loop waits up to 100 × 100 ms = 10 s for both job
        // names.
        new MainServer().initJob();
        Scheduler s = StdSchedulerFactory.getDefaultScheduler();
        Map<String, JobExecutionContext> ran = new ConcurrentHashMap<>();
        try {
            s.getListenerManager().addJobListener(new JobListenerSupport() {
                public String getName() {
                    return "test";
                }

                public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
                    if (e == null) {
                        ran.put(c.getJobDetail().getKey().getName(), c);
                    }
                }
            });
            for (int i = 0; i < 100 && ran.size() < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            // shutdown(true) waits for running jobs before the direct calls below.
            s.shutdown(true);
        }
        assertEquals(Set.of("update_robot_room", "create_robot_room"), ran.keySet());
        int pid = gameOf.keySet().iterator().next();
        oldRoom("910011", pid * 10000 + 1511, System.currentTimeMillis() / 1000 - 100, "1", "[7011]");
        // The recorded contexts are reused to call execute directly. The update_robot_room context
        // tears down the old room, and the create_robot_room context emits add_room.
        new UpdateRobotRoomJob().execute(ran.get("update_robot_room"));
        assertFalse(indexed("room:910011"));
        List<ITObject> ev = events(G, () -> new UpdateRobotRoomJob().execute(ran.get("create_robot_room")));
        assertTrue(cmds(ev).contains("add_room"));
    }
}
