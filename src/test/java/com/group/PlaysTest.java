/*
 * Tests play management in a group: adding, updating and deleting plays, ban and mark flags, the
 * play listings, robot plays, and the rule that stops a delete while a real room of the play is
 * open. seedGame writes the game config that add_play reads for defaults, and room writes a room
 * hash and its group index entry directly. Two tests sample the Redis pool's active count before
 * and after repeated refusals to check that refused calls hand back their connections. Each test
 * checks the response and then the Redis keys through GroupCache's key builders.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class PlaysTest extends GroupTestBase {
    /**
     * The three Redis stores these tests touch: db0 holds room hashes, db1 holds game configs, and
     * db11 holds the group's play hashes, pid set and room index.
     */
    static final Redis R0 = Redis.use("group1_db0"), R1 = Redis.use("group1_db1"), R11 = Redis.use("group1_db11");

    /**
     * Joins each event's cmd with its pid, or with its roomid when it has no pid, separated by
     * spaces. For example, it produces "add_play10 del_play11".
     */
    static String cmds(List<ITObject> ev) {
        StringBuilder sb = new StringBuilder();
        for (ITObject e : ev) {
            sb.append(e.getUtfString("cmd")).append(e.containsKey("pid") ? e.getInt("pid") : e.getUtfString("roomid")).append(' ');
        }
        return sb.toString().trim();
    }

    /** game:<id> as the game config service leaves it: 2 players, opt1 = 8 rounds, pay1_2 = 3. */
    static void seedGame(int gameId) {
        R1.hset("game:" + gameId, "maxPlayers", "2");
        R1.hset("game:" + gameId, "opt1", "8");
        R1.hset("game:" + gameId, "pay1_2", "3");
    }

    /**
     * Hp data sent with every play these tests add or update.
     */
    static ITObject hp() {
        return params("rewards_type", 1, "rewardValueType", 1, "rewards_val", 100, "times", 1000);
    }

    /**
     * Adds a play named "p" plus gameId at desk 1 and returns the response.
     */
    static ITObject addPlay(int owner, int gid, int gameId, int hpOnOff, ITObject config) throws Exception {
        return ok(owner, "group/add_play", "groupId", gid, "gameId", gameId, "name", "p" + gameId, "deskId", 1,
                "config", config, "hpData", hp(), "hpOnOff", hpOnOff);
    }

    /** Plays are added, changed and deleted; the play hash and pids follow; add/update/del_play go out. */
    @Test
    void addUpdateDeletePlays() throws Exception {
        int owner = newUser("plays");
        int gid = newGroup(owner);
        seedGame(10);
        List<ITObject> ev = events(gid, () -> {
            // The first play of a fresh group gets pid 10. Its maxPlayers of 2 and maxRound of 8
            // come from game:10's maxPlayers and opt1, chosen by opt 1.
            ITObject a = addPlay(owner, gid, 10, 1, params("opt", 1));
            assertEquals("10 2 8", a.getInt("pid") + " " + a.getInt("maxPlayers") + " " + a.getInt("maxRound"));
            // A maxPlayers of 3 in the config overrides the game's 2. This play takes the next
            // pid, 11.
            ITObject b = addPlay(owner, gid, 10, 0, params("opt", 1, "maxPlayers", 3));
            assertEquals("11 3 8", b.getInt("pid") + " " + b.getInt("maxPlayers") + " " + b.getInt("maxRound"));
            // The update keeps pid 10 and takes the new name, desk and maxPlayers. The round count
            // still comes from opt1.
            ITObject u = ok(owner, "group/update_play", "groupId", gid, "pid", 10, "gameId", 10, "name", "renamed",
                    "deskId", 2, "config", params("opt", 1, "maxPlayers", 3), "hpData", hp(), "hpOnOff", 0);
            assertEquals("10 3 8", u.getInt("pid") + " " + u.getInt("maxPlayers") + " " + u.getInt("maxRound"));
            assertEquals(0, ok(owner, "group/del_play", "groupId", gid, "pid", 11).getInt("result"));
        });
        assertEquals("add_play10 add_play11 update_play10 del_play11", cmds(ev));
        // The play hash keeps the updated name and desk plus the gameId, hpOnOff and opt. Its
        // config is JSON that has maxPlayers and maxRound filled in.
        Map<String, String> p10 = R11.hgetAll(GroupCache.genPlayKey(gid, 10));
        assertEquals("renamed 2 10 0 1", p10.get("name") + " " + p10.get("deskId") + " " + p10.get("gameId") + " "
                + p10.get("hpOnOff") + " " + p10.get("opt"));
        ITObject config = TObject.newFromJsonData(p10.get("config"));
        assertEquals(3, config.getInt("maxPlayers"));
        assertEquals(8, config.getInt("maxRound"));
        // The deleted play's hash remains, with opt set to "2".
        assertEquals("2", R11.hget(GroupCache.genPlayKey(gid, 11), "opt"));
        try (Jedis j = R11.getJedis()) {
            // In the pid zset, the used pid 10 has score 10. The freed pid 11 has a score of at
            // least 20.
            assertEquals(10.0, j.zscore(GroupCache.genPidsKey(gid), "10"));
            assertTrue(j.zscore(GroupCache.genPidsKey(gid), "11") >= 20, "deleted pid is free again");
        }
    }

    /** Ban/mark are stored; only hp-on plays are listed, robot plays only of games 10/22; member settings. */
    @Test
    void banMarkListAndMemberSettings() throws Exception {
        int owner = newUser("lists");
        int gid = newGroup(owner);
        seedGame(10);
        seedGame(11);
        // Two hp-on plays of games 10 and 11, and one hp-off play of game 10.
        int p10 = addPlay(owner, gid, 10, 1, params("opt", 1)).getInt("pid");
        int p11 = addPlay(owner, gid, 11, 1, params("opt", 1)).getInt("pid");
        addPlay(owner, gid, 10, 0, params("opt", 1));
        ok(owner, "group/ban_play", "groupId", gid, "pid", p10, "ban", 1);
        ok(owner, "group/mark_play", "groupId", gid, "pid", p11, "mark", 1);
        assertEquals("1", R11.hget(GroupCache.genPlayKey(gid, p10), "ban"));
        assertEquals("1", R11.hget(GroupCache.genPlayKey(gid, p11), "mark"));
        // The first entry of the returned "allplays" carries banok 1.
        ITObject r = ok(owner, "group/set_ban_playid", "groupId", gid, "pid", p11, "ban", 0);
        assertEquals(1, r.getTArray("allplays").getTObject(0).getInt("banok"));
        // Only the two hp-on plays are listed, in pid order p10 then p11, with ban 0 and 1.
        ITArray all = ok(owner, "group/get_all_plays", "groupId", gid).getTArray("allplays");
        assertEquals(2, all.size());
        assertEquals(p10 + " 0 " + p11 + " 1", all.getTObject(0).getInt("pid") + " " + all.getTObject(0).getInt("ban")
                + " " + all.getTObject(1).getInt("pid") + " " + all.getTObject(1).getInt("ban"));
        // The "ban" value of 3 sent for p10 comes back as leftover_robot 3. p10 is the only play
        // in the robot list.
        ok(owner, "group/room/set_panter_robot_playid", "groupId", gid, "pid", p10, "ban", 3);
        ITArray robot = ok(owner, "group/room/get_robot_plays", "groupId", gid).getTArray("allplays");
        assertEquals(1, robot.size());
        assertEquals(p10 + " 3", robot.getTObject(0).getInt("pid") + " " + robot.getTObject(0).getInt("leftover_robot"));
        int stranger = newUser("stranger");
        // A user outside the group gets 1002 from both setters.
        assertEquals(1002, call(stranger, "group/set_ban_playid", params("groupId", gid, "pid", p10, "ban", 1)).code());
        assertEquals(1002, call(stranger, "group/room/set_panter_robot_playid", params("groupId", gid, "pid", p10, "ban", 1)).code());
    }

    /**
     * Writes a room hash with status "0" and the given players, plus the robot flag when one is
     * given. It then indexes the key in the group's rooms zset with the given score.
     */
    static void room(String key, int gid, int score, String robot, String players) {
        R0.hset(key, "status", "0");
        R0.hset(key, "players", players);
        if (robot != null) {
            R0.hset(key, "robot", robot);
        }
        R11.zadd(GroupCache.genRoomsKey(gid), score, key);
    }

    /** Rule: delPlay gives 1029 while a real room of the play is open, not for dead or fake robot rooms or other plays' rooms. */
    @Test
    void delPlayRefusedWhileRealRoomOpen() throws Exception {
        int owner = newUser("del");
        int gid = newGroup(owner);
        seedGame(10);
        int pid = addPlay(owner, gid, 10, 1, params("opt", 1)).getInt("pid");
        String a = "room:" + gid + "1", b = "room:" + gid + "2", c = "room:" + gid + "3", rooms = GroupCache.genRoomsKey(gid);
        // The score pid * 10000 + 1500 ties the room to this play. Room c below uses (pid + 1) *
        // 10000 and so belongs to another play. Room a is a real room with players [1,2].
        room(a, gid, pid * 10000 + 1500, null, "[1,2]");
        // The pool's active count is sampled before 20 refused deletes. A connection kept per
        // refusal would raise the count by 20, while the check allows a slack of under 5.
        int active = R11.getPool().getNumActive();
        for (int i = 0; i < 20; i++) {
            assertEquals(1029, ok(owner, "group/del_play", "groupId", gid, "pid", pid).getInt("result"));
        }
        assertTrue(R11.getPool().getNumActive() < active + 5, "a refusal keeps no Redis connection");
        // Status "3" ends room a. The robot room b with two players, [7001,7002], still blocks the
        // delete and leaves opt at "1".
        R0.hset(a, "status", "3");
        room(b, gid, pid * 10000 + 1101, "1", "[7001,7002]");
        assertEquals(1029, ok(owner, "group/del_play", "groupId", gid, "pid", pid).getInt("result"));
        assertEquals("1", R11.hget(GroupCache.genPlayKey(gid, pid), "opt"));
        // With one player, b no longer blocks, and neither does c, which belongs to another play.
        // The delete succeeds and opt becomes "2".
        R0.hset(b, "players", "[7001]");
        room(c, gid, (pid + 1) * 10000 + 1500, null, "[1,2]");
        assertEquals(0, ok(owner, "group/del_play", "groupId", gid, "pid", pid).getInt("result"));
        assertEquals("2", R11.hget(GroupCache.genPlayKey(gid, pid), "opt"));
        try (Jedis j = R11.getJedis()) {
            // After the delete the index holds only c: the play's rooms a and b are removed.
            assertEquals("[" + c + "]", j.zrange(rooms, 0, -1).toString());
        }
    }

    /** Rule: add_play's 1004 (no group, so no free pid) keeps no Redis connection. */
    @Test
    void addPlayRefusalReturnsItsConnection() throws Exception {
        // The owner has no group, and groupId is 0.
        int owner = newUser("none");
        int active = R11.getPool().getNumActive();
        for (int i = 0; i < 20; i++) {
            assertEquals(1004, code(owner, "group/add_play", "groupId", 0, "gameId", 10, "name", "p", "deskId", 1,
                    "config", params("opt", 1), "hpData", hp(), "hpOnOff", 1));
        }
        assertTrue(R11.getPool().getNumActive() < active + 5, "a refusal keeps no Redis connection");
    }
}
