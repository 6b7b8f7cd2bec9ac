/*
 * Tests the per-play reward values a partner gives the partner below it: reward, an_chou_reward
 * and xi_pai_reward. team builds the chain o → a → b, and play adds an hp play whose hp data sets
 * the caps. set sends one set_<kind> call and returns its result, and rewardScore reads the stored
 * value from the kind's Redis zset. The tests cover the caps from the play or the parent, the
 * cascade when a value is lowered, the all and isSingle switches, and the error codes.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RewardsTest extends GroupTestBase {

    /**
     * Filled by team(), which each test calls first. JUnit makes a new instance per test by
     * default, so the values are not shared across tests.
     */
    int o, a, b, gid;

    /** Owner o, partner a under o, partner b under a. */
    void team() throws Exception {
        o = newUser("o");
        a = newUser("a");
        b = newUser("b");
        gid = newGroup(o);
        addMember(o, gid, a);
        addMember(o, gid, b);
        ok(o, "group/set_parent", "groupId", gid, "tagId", a);
        ok(a, "group/set_parent", "groupId", gid, "tagId", b);
    }

    /** An hp play of game 91 (opt1: 1 round, opt2: 0) with these maximums; its pid. */
    int play(int opt, int reward) throws Exception {
        // Seeds game:91 with 4 players, opt1 of 1 and opt2 of 0. Repeated calls overwrite the same
        // fields.
        Redis.use("group1_db1").hset("game:91", "maxPlayers", "4");
        Redis.use("group1_db1").hset("game:91", "opt1", "1");
        Redis.use("group1_db1").hset("game:91", "opt2", "0");
        ITObject hp = params("rewards_type", 1, "rewardValueType", 1, "rewards_val", reward, "xipai_rewards_val", 50,
                "anchou_rewards_val", 40, "times", 1);
        // The play's caps are reward, 50 for xipai and 40 for anchou.
        return ok(o, "group/add_play", "groupId", gid, "gameId", 91, "name", "p", "deskId", 0, "config", params("opt", opt),
                "hpData", hp, "hpOnOff", 1).getInt("pid");
    }

    /**
     * Returns the response's "result". In these tests, 0 means the value was stored and 1 means it
     * was over the cap and not stored.
     */
    int set(String kind, int by, int tag, int lev, int pid, int value, boolean all, int single) throws Exception {
        return ok(by, "group/set_" + kind, "groupId", gid, "tagId", tag, "partnerLev", lev, "pid", pid, "value", value, "all", all,
                "isSingle", single).getInt("result");
    }

    /** Score of uid in the reward zset of kind ("reward", "xipai_reward", "anchou_reward") of pid; -1 when unset. */
    int rewardScore(String kind, int pid, int uid) {
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            // A kind's key comes from the reward key with its ":reward:" segment replaced. For
            // example, ":xipai_reward:" gives the xipai zset. A missing member gives -1.
            Double d = j.zscore(GroupCache.genRewardKey(gid, pid).replace(":reward:", ":" + kind + ":"), "" + uid);
            return d == null ? -1 : d.intValue();
        }
    }

    /** Reward, anchou and xipai values per play are stored, capped by the play or the parent, and read back. */
    @Test
    void rewardsAreStoredCappedAndReadBack() throws Exception {
        team();
        int pid = play(1, 100);
        // a's reward cap is the play's 100, so 80 passes and 120 fails. b's cap is a's 80, so 60
        // passes and 90 fails. The anchou cap of 40 and the xipai cap of 50 work the same way.
        assertEquals(0, set("reward", o, a, 1, pid, 80, false, 0));
        assertEquals(1, set("reward", o, a, 1, pid, 120, false, 0));
        assertEquals(0, set("reward", a, b, 2, pid, 60, false, 0));
        assertEquals(1, set("reward", a, b, 2, pid, 90, false, 0));
        assertEquals(0, set("an_chou_reward", o, a, 1, pid, 30, false, 0));
        assertEquals(1, set("an_chou_reward", o, a, 1, pid, 41, false, 0));
        assertEquals(0, set("xi_pai_reward", o, a, 1, pid, 45, false, 0));
        assertEquals(1, set("xi_pai_reward", o, a, 1, pid, 51, false, 0));
        // Refused values leave the earlier stored ones in place.
        assertEquals(80, rewardScore("reward", pid, a));
        assertEquals(60, rewardScore("reward", pid, b));
        assertEquals(30, rewardScore("anchou_reward", pid, a));
        assertEquals(45, rewardScore("xipai_reward", pid, a));
        ITObject r = ok(o, "group/get_rewards", "groupId", gid, "tagId", a, "partnerLev", 1);
        assertTrue(r.getBoolean("showxipai"));
        ITObject p = r.getTArray("rewards").getTObject(0);
        assertEquals(pid, p.getInt("pid"));
        assertEquals("80/100 45/50 30/40", p.getInt("cur_value") + "/" + p.getInt("max_value") + " " + p.getInt("xipai_cur_value") + "/"
                + p.getInt("xipai_max_value") + " " + p.getInt("anchou_cur_value") + "/" + p.getInt("anchou_max_value"));
        // For b, each maximum is a's current value: reward 80, xipai 45 and anchou 30.
        p = ok(a, "group/get_rewards", "groupId", gid, "tagId", b, "partnerLev", 2).getTArray("rewards").getTObject(0);
        assertEquals("60/80 45 30", p.getInt("cur_value") + "/" + p.getInt("max_value") + " " + p.getInt("xipai_max_value") + " "
                + p.getInt("anchou_max_value"));
    }

    /** Rule: lowering a partner's value lowers its partners below by the same amount (not under 0). */
    @Test
    void loweringAValueLowersTheTeamBelow() throws Exception {
        team();
        int pid = play(1, 100);
        set("reward", o, a, 1, pid, 80, false, 0);
        set("reward", a, b, 2, pid, 60, false, 0);
        set("xi_pai_reward", o, a, 1, pid, 40, false, 0);
        set("xi_pai_reward", a, b, 2, pid, 20, false, 0);
        set("reward", o, a, 1, pid, 50, false, 0);
        set("xi_pai_reward", o, a, 1, pid, 10, false, 0);
        // a's reward goes from 80 to 50, a drop of 30, so b's goes from 60 to 30. a's xipai goes
        // from 40 to 10, also a drop of 30, and b's 20 - 30 stops at 0.
        assertEquals(30, rewardScore("reward", pid, b));
        assertEquals(0, rewardScore("xipai_reward", pid, b));
    }

    /** Rule: "all" checks every hp play's cap first; isSingle skips unchained plays (reward) or the other kind (anchou). */
    @Test
    void allPlaysAreCheckedThenSet() throws Exception {
        team();
        // p1 uses opt 1 with a cap of 100. p2 uses opt 2 with a cap of 70.
        int p1 = play(1, 100), p2 = play(2, 70);
        // 80 is over p2's cap of 70, so the all request fails and p1 also stays at 0.
        assertEquals(1, set("reward", o, a, 1, p1, 80, true, 0));
        assertEquals(0, rewardScore("reward", p1, a));
        // With isSingle 1, only p1 gets 80, and p2 is untouched.
        assertEquals(0, set("reward", o, a, 1, p1, 80, true, 1));
        assertEquals(80, rewardScore("reward", p1, a));
        assertEquals(0, rewardScore("reward", p2, a));
        // 60 fits both caps, so the all request also sets p2.
        assertEquals(0, set("reward", o, a, 1, p1, 60, true, 0));
        assertEquals(60, rewardScore("reward", p2, a));
        // anchou with isSingle sets only p2. p1's anchou stays 0.
        assertEquals(0, set("an_chou_reward", o, a, 1, p2, 35, true, 1));
        assertEquals(35, rewardScore("anchou_reward", p2, a));
        assertEquals(0, rewardScore("anchou_reward", p1, a));
        assertEquals(0, set("xi_pai_reward", o, a, 1, p1, 45, true, 0));
        assertEquals(45, rewardScore("xipai_reward", p2, a));
    }

    /** Rules: 1014 outside one's team, 1007 unknown play; get_rewards outside one's team gives nothing. */
    @Test
    void rewardRules() throws Exception {
        // x is a partner directly under o, outside a's team.
        team();
        int x = newUser("x");
        addMember(o, gid, x);
        ok(o, "group/set_parent", "groupId", gid, "tagId", x);
        int pid = play(1, 100);
        for (String kind : new String[] { "reward", "an_chou_reward", "xi_pai_reward" }) {
            assertEquals(1014, code(a, "group/set_" + kind, "groupId", gid, "tagId", x, "partnerLev", 2, "pid", pid, "value", 1,
                    "all", false, "isSingle", 0));
        }
        // A sum of 0 means each of x's three scores is still 0 after the refused calls.
        assertEquals(0, rewardScore("reward", pid, x) + rewardScore("xipai_reward", pid, x) + rewardScore("anchou_reward", pid, x));
        // pid 999 is not a play of the group.
        assertEquals(1007, code(o, "group/set_reward", "groupId", gid, "tagId", a, "partnerLev", 1, "pid", 999, "value", 1,
                "all", false, "isSingle", 0));
        assertFalse(ok(a, "group/get_rewards", "groupId", gid, "tagId", x, "partnerLev", 2).containsKey("rewards"));
    }
}
