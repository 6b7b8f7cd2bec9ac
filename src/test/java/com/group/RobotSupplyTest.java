/*
 * Tests UpdateRobotRoomJob's robot supply against live Redis and database handles. The first test
 * seeds a free_account id list and old_account rows, then calls updateRedisMap and checks the new
 * accounts, the room hash and how robot ids move between the Redis sets. The second test plants
 * robots straight into the account cache, then checks that getRobot passes over an unreadable
 * portrait and that seats come out as 0 once no robot is left. Both tests share the R1 keys
 * free_robot, used_robot and free_account, which reset clears first, and the per-run id base B.
 */
package com.group;

import static com.group.PlaysTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.AccountCache;
import com.group.job.UpdateRobotRoomJob;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RobotSupplyTest extends GroupTestBase {
    /**
     * Handle to the group1_db10 store, where the tests read each robot's fake_<id> hash and its
     * fake_hp field.
     */
    static final Redis R10 = Redis.use("group1_db10");
    /**
     * Per-run id base: a multiple of 1000 between 200000000 and 1199999000, so it fits an int. For
     * example nextInt giving 42 makes B 200042000. Ids B to B+999 belong to this run, which is why
     * the account query below filters on that range.
     */
    static final int B = 200000000 + new Random().nextInt(1000000) * 1000;

    static void reset() {
        // Empties the three pool keys so the counts asserted later (98, 2, 10) start from nothing;
        // room hashes and account rows are left in place.
        try (Jedis j = R1.getJedis()) {
            j.del("free_robot", "used_robot", "free_account");
        }
    }

    /**
     * Writes distinct text to a real temp file and returns its file: URI, so the portrait can be
     * read. The second test uses a path that does not exist for contrast. The file is removed when
     * the JVM exits.
     */
    static String face(int i) throws Exception {
        Path f = Files.createTempFile("face", ".txt");
        f.toFile().deleteOnExit();
        Files.writeString(f, "face " + i);
        return f.toUri().toString();
    }

    /** Short of free robots, updateRedisMap registers 100 robots from old_account and seats two. */
    @Test
    void registersRobotsAndSeatsThem() throws Exception {
        reset();
        // Clears old_account so exactly the 100 rows inserted below are the source of robot nicks
        // and portraits.
        DataBase.use().executeUpdate("DELETE FROM old_account");
        // 110 ids are queued and 100 robots are expected, so 10 ids must remain afterwards.
        for (int i = 0; i < 110; i++) {
            R1.lpush("free_account", "" + (B + i));
        }
        Set<String> faces = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            String f = face(i);
            faces.add(f);
            // The stored account nick is not expected to copy this bot-i value; it only has to
            // match "bot" plus digits. The portrait, however, must be one of these files.
            DataBase.use().executeUpdate("INSERT INTO old_account (nick, portrait) VALUES (?, ?)", "bot-" + i, f);
        }
        Map<String, String> map = new HashMap<>();
        map.put("id", "" + B);
        int gid = 555;
        // The captured events must reduce through cmds to exactly one update_room command for room
        // B.
        List<ITObject> ev = events(gid, () -> new UpdateRobotRoomJob().updateRedisMap(gid, "" + B, "room:" + B, map, 2));
        assertEquals("update_room" + B, cmds(ev));
        Map<String, String> room = R0.hgetAll("room:" + B);
        // With 2 seats the room is expected to show seats [1,2], round 0 and cache_ver 1.
        assertEquals(B + " [1,2] 0 1", room.get("id") + " " + room.get("seats") + " " + room.get("round") + " " + room.get("cache_ver"));
        ITArray players = TArray.newFromJsonData(room.get("players"));
        assertEquals(2, players.size());
        ITArray rows = DataBase.use().executeQueryByTArray("SELECT id, nick, portrait FROM account WHERE id BETWEEN ? AND ?", B, B + 999);
        assertEquals(100, rows.size());
        Map<Integer, ITObject> byId = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            ITObject row = rows.getTObject(i);
            assertTrue(row.getUtfString("nick").matches("bot \\d+"), row.getUtfString("nick"));
            assertTrue(faces.contains(row.getUtfString("portrait")));
            byId.put(row.getInt("id"), row);
        }
        // 100 robots registered, 2 seated: 98 stay free and 2 move to used.
        assertEquals(98L, R1.scard("free_robot"));
        assertEquals(2L, R1.scard("used_robot"));
        try (Jedis j = R1.getJedis()) {
            assertEquals(10L, j.llen("free_account"));
        }
        // For each seated player: it is in used_robot and not in free_robot, its cached account
        // matches its database row with invitation 1, and it has a fake_hp in [0, 10000000).
        for (int i = 0; i < 2; i++) {
            int id = players.getInt(i);
            ITObject row = byId.get(id);
            assertTrue(R1.sismember("used_robot", "" + id) && !R1.sismember("free_robot", "" + id));
            Map<String, String> s = R0.hgetAll(AccountCache.genKey(id));
            assertEquals(id + " " + row.getUtfString("nick") + " " + row.getUtfString("portrait") + " 1",
                    s.get("id") + " " + s.get("nick") + " " + s.get("portrait") + " " + s.get("invitation"));
            int hp = Integer.parseInt(R10.hget("fake_" + id, "fake_hp"));
            assertTrue(hp >= 0 && hp < 10000000);
        }
    }

    /**
     * Plants a robot with only an id and a portrait in the account cache and marks it free; no
     * database row is written.
     */
    static void robot(int id, String portrait) {
        R0.hset(AccountCache.genKey(id), "id", "" + id);
        R0.hset(AccountCache.genKey(id), "portrait", portrait);
        R1.sadd("free_robot", "" + id);
    }

    /** Rules: a robot with an unreadable portrait is never seated, a fake_hp is kept, and no robot gives seat 0. */
    @Test
    void skipsBadPortraitsAndSeatsZeroWhenNoneLeft() throws Exception {
        reset();
        robot(B + 901, "file:///nonexistent/face.png");
        robot(B + 902, face(1));
        // A preset fake_hp lets the assertion on the next lines show that getRobot keeps the
        // existing value rather than overwriting it.
        R10.hset("fake_" + (B + 902), "fake_hp", "5");
        // B+901 is also free, but its portrait cannot be read, so only B+902 may be returned.
        assertEquals(B + 902, new UpdateRobotRoomJob().getRobot(1));
        assertEquals("5", R10.hget("fake_" + (B + 902), "fake_hp"));
        Map<String, String> map = new HashMap<>();
        // By now B+902 is already in used_robot and B+901 is unusable, so neither seat finds a
        // robot. The room key B+1 keeps this call apart from the first test's room:B.
        new UpdateRobotRoomJob().updateRedisMap(0, "" + B, "room:" + (B + 1), map, 2);
        assertEquals("[0,0]", R0.hget("room:" + (B + 1), "players"));
        assertEquals(Set.of("" + (B + 902)), R1.smembers("used_robot"));
    }
}
