/*
 * Integration tests of hp on a tree of owner, partner and member. Hp moves through
 * update_member_hp, take_hp (reward into hp), save_bank_hp and take_bank_hp, and group_take_hp,
 * which gathers a partner's subtree. After each move the tests check the reply, the group_member
 * row, the cached member hash in group1_db10 and the day counters in group1_db9. The other tests
 * cover the refusal codes for permissions, live rooms and amounts.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.CountUtil;
import com.group.service.GroupService;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class HpTest extends GroupTestBase {
    /**
     * The upper bound that hp, bank and amounts must stay within (code 1047).
     */
    static final int MAX = Integer.MAX_VALUE;

    /**
     * Returns a pooled connection, which the caller closes through try-with-resources.
     */
    static Jedis db(int n) {
        return Redis.use("group1_db" + n).getJedis();
    }

    /**
     * Long.parseLong fails with NumberFormatException when the field is missing.
     */
    static long field(int gid, int uid, String f) {
        return Long.parseLong(Redis.use("group1_db10").hget(GroupMemberCache.genKey(gid, uid), f));
    }

    /**
     * getTObject(0) fails when the member has no row.
     */
    static ITObject row(int gid, int uid) throws Exception {
        return DataBase.use().executeQueryByTArray(
                "SELECT hp,bank_hp,reward_hp FROM group_member WHERE groupId=? AND uid=?", gid, uid).getTObject(0);
    }

    static void assertRow(int gid, int uid, long hp, long bank, long reward) throws Exception {
        ITObject r = row(gid, uid);
        assertEquals(hp, r.getLong("hp"));
        assertEquals(bank, r.getLong("bank_hp"));
        assertEquals(reward, r.getLong("reward_hp"));
        // The cached hp must equal the row, so each move has to reach both stores.
        assertEquals(hp, field(gid, uid, "hp"));
    }

    /** What game settlement leaves: the member's reward balance. */
    static void seedReward(int gid, int uid, long v) {
        // The key format must match the one the server reads, including the braces around the
        // group id; reward reads the same key.
        Redis.use("group1_db10").set(String.format("g{%s}:m%s:reward_hp", gid, uid), "" + v);
    }

    static String reward(int gid, int uid) {
        return Redis.use("group1_db10").get(String.format("g{%s}:m%s:reward_hp", gid, uid));
    }

    static Object[] hpArgs(int gid, int tag, int hp) {
        return new Object[] { "groupId", gid, "tagId", tag, "hp", hp, "self", false, "otherId", 0 };
    }

    /**
     * hp is passed as a long, so params stores it with putLong and amounts past the int range,
     * such as MAX + 1L, can be sent.
     */
    static Object[] amt(int gid, int tag, long hp) {
        return new Object[] { "groupId", gid, "tagId", tag, "hp", hp };
    }

    /**
     * Today's counter for key, read through CountUtil.
     */
    static long day(String key) {
        try (Jedis j = db(9)) {
            return CountUtil.getCountLogByDay(key, j);
        }
    }

    /** Owner, a partner under it and a member under the partner: {owner, partner, member, gid}. */
    static int[] tree() throws Exception {
        int o = newUser("owner"), p = newUser("partner"), c = newUser("child");
        int gid = newGroup(o);
        addMember(o, gid, p);
        // set_parent makes p a partner, so it can then add c under itself.
        ok(o, "group/set_parent", "groupId", gid, "tagId", p);
        addMember(p, gid, c);
        return new int[] { o, p, c, gid };
    }

    /** Hp moves through mgr, take_hp and bank_hp, the procedures, the day counters and the totals. */
    @Test
    void pointsMoveThroughScriptsAndProcedures() throws Exception {
        int[] t = tree();
        int o = t[0], p = t[1], c = t[2], gid = t[3];
        ITObject r = ok(o, "group/update_member_hp", hpArgs(gid, p, 10000));
        assertEquals(0, r.getLong("mhp"));
        assertEquals(10000, r.getLong("hp"));
        assertRow(gid, p, 10000, 0, 0);
        assertEquals(10000, day("g" + gid + ":hp_mgr:upper"));
        assertEquals(10000, day("g" + gid + ":hp_mgr:upper:u" + o));
        // The partner's 10000 less the 4000 given to c leaves mhp 6000.
        r = ok(p, "group/update_member_hp", hpArgs(gid, c, 4000));
        assertEquals(6000, r.getLong("mhp"));
        assertEquals(4000, r.getLong("hp"));
        assertRow(gid, p, 6000, 0, 0);
        assertRow(gid, c, 4000, 0, 0);
        assertEquals(4000, day("g" + gid + ":hp_par:upper:u" + p));

        seedReward(gid, p, 3000);
        seedReward(gid, c, 500);
        assertEquals(3000, ok(p, "group/get_take_info", "groupId", gid, "tagId", p).getLong("total_hp"));
        // Taking 1000 of the 3000 reward gives hp 6000 + 1000 = 7000 and leaves 2000 in both the
        // reward key and reward_hp.
        r = ok(p, "group/take_hp", amt(gid, p, 1000));
        assertEquals(7000, r.getLong("hp"));
        assertEquals(2000, r.getLong("r_hp"));
        assertEquals("2000", reward(gid, p));
        assertRow(gid, p, 7000, 0, 2000);

        // Saving 1500 of c's 4000 leaves hp 2500 and bank 1500; taking back 500 gives 3000 and
        // 1000.
        r = ok(p, "group/save_bank_hp", amt(gid, c, 1500));
        assertEquals(2500, r.getLong("hp"));
        assertEquals(1500, r.getLong("b_hp"));
        assertRow(gid, c, 2500, 1500, 0);
        r = ok(p, "group/get_bank_info", "groupId", gid, "tagId", c);
        assertEquals(2500, r.getLong("total_hp"));
        assertEquals(1500, r.getLong("bank_hp"));
        r = ok(p, "group/take_bank_hp", amt(gid, c, 500));
        assertEquals(3000, r.getLong("hp"));
        assertEquals(1000, r.getLong("b_hp"));
        assertRow(gid, c, 3000, 1000, 0);

        // Gathers the subtree: p gets 7000 + 2000 reward = 9000, and c gets 3000 + 1000 bank + 500
        // reward = 4500. Bank and reward go to zero.
        ok(o, "group/group_take_hp", "groupId", gid, "tagId", p);
        assertRow(gid, p, 9000, 0, 0);
        assertRow(gid, c, 4500, 0, 0);
        assertEquals("0", reward(gid, c));
        assertEquals(0, field(gid, c, "bank_hp"));
        r = ok(p, "group/get_person_hp_total", "groupId", gid, "tagId", p);
        // 9000 + 4500 = 13500 over the two members, p and c.
        assertEquals(13500, r.getLong("hp"));
        assertEquals(2, r.getLong("total_member"));
    }

    /** mgr.lua codes 1012/1013, and who may move whose hp (1014, 1024). */
    @Test
    void scriptCodesAndPermissions() throws Exception {
        int[] t = tree();
        int o = t[0], p = t[1], c = t[2], gid = t[3];
        int q = newUser("other"), a = newUser("admin");
        addMember(o, gid, q);
        ok(o, "group/set_parent", "groupId", gid, "tagId", q);
        addMember(o, gid, a);
        ok(o, "group/update_member_mgr", "groupId", gid, "tagId", a, "opt", 1);
        // p has no hp yet, so giving 1000 gives 1012. Taking 1 from c, who has 0, gives 1013.
        assertEquals(1012, code(p, "group/update_member_hp", hpArgs(gid, c, 1000)));
        assertEquals(1013, code(o, "group/update_member_hp", hpArgs(gid, c, -1)));
        ok(o, "group/update_member_hp", hpArgs(gid, p, 1000));
        ok(p, "group/update_member_hp", hpArgs(gid, c, 300));
        // c holds 300, so taking 301 gives 1013. Taking exactly 300 returns it to p, whose mhp
        // goes from 700 to 1000.
        assertEquals(1013, code(p, "group/update_member_hp", hpArgs(gid, c, -301)));
        ITObject r = ok(p, "group/update_member_hp", hpArgs(gid, c, -300));
        assertEquals(1000, r.getLong("mhp"));
        assertEquals(0, r.getLong("hp"));

        assertEquals(1014, code(p, "group/update_member_hp", hpArgs(gid, o, 1)));
        assertEquals(1014, code(q, "group/update_member_hp", hpArgs(gid, c, 1)));
        assertEquals(1024, code(c, "group/update_member_hp", hpArgs(gid, p, 1)));
        // Keeps every bit of 31 except PERMISSION_HP_OPT, so the admin loses only the right to
        // move hp.
        ok(o, "group/set_mgr_permission", "groupId", gid, "tag", a, "permission", 31 & ~GroupService.PERMISSION_HP_OPT);
        assertEquals(1014, code(a, "group/update_member_hp", hpArgs(gid, c, 1)));
        assertEquals(1014, code(a, "group/group_take_hp", "groupId", gid, "tagId", c));
        assertEquals(1014, code(p, "group/update_member_hp", hpArgs(gid, a, 1)));
        // q is a partner beside p with no tie to c, so every read and write on c gives 1014.
        for (String cmd : new String[] { "get_take_info", "get_bank_info", "get_person_hp_total" }) {
            assertEquals(1014, code(q, "group/" + cmd, "groupId", gid, "tagId", c), cmd);
        }
        seedReward(gid, c, 10);
        for (String cmd : new String[] { "take_hp", "take_bank_hp", "save_bank_hp" }) {
            assertEquals(1014, code(q, "group/" + cmd, amt(gid, c, 1)), cmd);
        }
        // None of the refused calls moved any hp.
        assertEquals(0, field(gid, c, "hp"));
        assertEquals(1000, field(gid, p, "hp"));
    }

    /** 1034: hp is not taken from a member seated in a live room of the group; adding is allowed. */
    @Test
    void liveRoomBlocksTakingPoints() throws Exception {
        int o = newUser("owner"), m = newUser("m");
        int gid = newGroup(o);
        addMember(o, gid, m);
        ok(o, "group/update_member_hp", hpArgs(gid, m, 5000));
        ok(m, "group/save_bank_hp", amt(gid, m, 1000));
        seedReward(gid, m, 100);
        String room = "room:" + gid;
        // Seats m in a room whose status is "0" and lists that room in the group's rooms index,
        // which makes the room live.
        try (Jedis j0 = db(0); Jedis j11 = db(11)) {
            j0.hset(room, "status", "0");
            j0.hset(room, "players", "[" + o + "," + m + "]");
            j11.zadd(GroupCache.genRoomsKey(gid), 1, room);
        }
        assertEquals(1034, code(o, "group/update_member_hp", hpArgs(gid, m, -1)));
        assertEquals(1034, code(o, "group/take_hp", amt(gid, m, 50)));
        assertEquals(1034, code(o, "group/take_bank_hp", amt(gid, m, 50)));
        assertEquals(1034, code(m, "group/save_bank_hp", amt(gid, m, 50)));
        // Adding hp is still allowed: 5000 - 1000 saved + 1 = 4001.
        ok(o, "group/update_member_hp", hpArgs(gid, m, 1));
        assertRow(gid, m, 4001, 1000, 0);
        // Status "3" marks the room destroyed, so taking hp works again and is counted under
        // hp_mgr:sub.
        Redis.use("group1_db0").hset(room, "status", "3");
        ok(o, "group/update_member_hp", hpArgs(gid, m, -1));
        assertEquals(1, day("g" + gid + ":hp_mgr:sub:u" + o));
    }

    /** 1035 (reward/bank/hp too small), 1047 (amount or result past Integer.MAX_VALUE), bad amounts. */
    @Test
    void amountLimits() throws Exception {
        int o = newUser("owner"), m = newUser("m");
        int gid = newGroup(o);
        addMember(o, gid, m);
        assertEquals(1035, code(m, "group/take_hp", amt(gid, m, 1)));
        assertEquals(1035, code(m, "group/take_bank_hp", amt(gid, m, 1)));
        assertEquals(1035, code(m, "group/save_bank_hp", amt(gid, m, 1)));
        seedReward(gid, m, 100);
        assertEquals(1035, code(m, "group/take_hp", amt(gid, m, 101)));
        for (String cmd : new String[] { "take_hp", "take_bank_hp", "save_bank_hp" }) {
            // MAX + 1 gives 1047, while an amount of 0 gives 1.
            assertEquals(1047, code(m, "group/" + cmd, amt(gid, m, MAX + 1L)), cmd);
            assertEquals(1, code(m, "group/" + cmd, amt(gid, m, 0)), cmd);
        }
        ok(o, "group/update_member_hp", hpArgs(gid, m, MAX - 10));
        // hp goes from MAX - 10 to MAX - 110 with bank 100, so taking 101 from the bank gives
        // 1035.
        ok(m, "group/save_bank_hp", amt(gid, m, 100));
        assertEquals(1035, code(m, "group/take_bank_hp", amt(gid, m, 101)));
        ok(o, "group/update_member_hp", hpArgs(gid, m, 100));
        // After adding 100, hp is back at MAX - 10. Taking 100 from bank or reward would reach MAX
        // + 90, so both give 1047. The owner's +11, which would reach MAX + 1, gives 1.
        assertEquals(1047, code(m, "group/take_bank_hp", amt(gid, m, 100)));
        assertEquals(1047, code(m, "group/take_hp", amt(gid, m, 100)));
        assertEquals(1, code(o, "group/update_member_hp", hpArgs(gid, m, 11)));
        assertRow(gid, m, MAX - 10, 100, 0);
        assertEquals("100", reward(gid, m));
        // MAX - 10 + 10 reaches MAX exactly, which is allowed.
        ok(m, "group/take_bank_hp", amt(gid, m, 10));
        assertEquals(MAX, field(gid, m, "hp"));
    }
}
