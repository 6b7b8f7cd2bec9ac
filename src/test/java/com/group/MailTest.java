/*
 * Tests the mail a member receives when a manager changes its hp. Each change adds a JSON entry to
 * the member's mail sorted set and sets a tip score, which reading the list clears. giveHp, mails
 * and tip are thin wrappers; tip reads the score straight from group1_db10 and returns null when
 * the member has no tip entry.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class MailTest extends GroupTestBase {

    static void giveHp(int o, int gid, int m, int hp) throws Exception {
        ok(o, "group/update_member_hp", "groupId", gid, "tagId", m, "hp", hp, "self", false, "otherId", 0);
    }

    static ITArray mails(int m, int gid, int limit, int num) throws Exception {
        return ok(m, "group/get_mail_list", "groupId", gid, "limit", limit, "num", num).getTArray("list");
    }

    /**
     * A Jedis borrowed in try-with-resources goes back to the pool even if zscore throws.
     */
    static Double tip(int gid, int m) {
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            return j.zscore(GroupCache.genMailTipKey(gid), "" + m);
        }
    }

    /** A manager's hp change is mailed (mail zset, tip flag, update_mail_tip event); delete empties it. */
    @Test
    void pointChangeIsMailedAndDeleteEmpties() throws Exception {
        int o = newUser("boss"), m = newUser("m");
        int gid = newGroup(o);
        addMember(o, gid, m);
        ITObject evt = null;
        // Both hp changes run inside one events capture, and the loop keeps the last
        // update_mail_tip among everything published.
        for (ITObject e : events(gid, () -> {
            giveHp(o, gid, m, 1000);
            giveHp(o, gid, m, -400);
        })) {
            if ("update_mail_tip".equals(e.getString("cmd"))) {
                evt = e;
            }
        }
        assertNotNull(evt);
        assertEquals(m, evt.getInt("uid"));
        assertEquals(1.0, tip(gid, m));

        ITArray list = mails(m, gid, 0, 10);
        assertEquals(2, list.size());
        Set<Integer> hps = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // Entries are stored as JSON strings, so each one is parsed. Order is not checked,
            // hence the set of hp values.
            ITObject mail = TObject.newFromJsonData((String) list.get(i));
            assertEquals(o, mail.getInt("mgr_id"));
            assertEquals("boss", mail.getString("nick"));
            assertEquals(1, mail.getInt("type"));
            hps.add(mail.getInt("hp"));
        }
        assertEquals(Set.of(1000, -400), hps);
        // Listing the mail reset the tip score from 1.0 to 0.0.
        assertEquals(0.0, tip(gid, m));

        ok(m, "group/del_mail_all", "groupId", gid);
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            assertFalse(j.exists(GroupCache.genMailKey(gid, m)));
        }
        assertEquals(0, mails(m, gid, 0, 10).size());
    }

    /** get_mail_list drops mail older than 10 days and pages with limit (offset) and num (count). */
    @Test
    void oldMailDroppedAndPaged() throws Exception {
        int o = newUser("boss"), m = newUser("m");
        int gid = newGroup(o);
        addMember(o, gid, m);
        String key = GroupCache.genMailKey(gid, m);
        // 864001 is ten days of 864000 seconds plus one, so this entry sits one second past the
        // cutoff. Scores are in seconds, matching the division by 1000.
        Redis.use("group1_db10").zadd(key, System.currentTimeMillis() / 1000 - 864001, "{\"hp\":1}");
        giveHp(o, gid, m, 10);
        giveHp(o, gid, m, 20);
        assertEquals(1, mails(m, gid, 0, 1).size());
        // Two fresh mails remain: offset 0 with count 1 gives one, and offset 1 with count 10
        // gives the other. zcard 2 shows the old entry was removed from the set, not merely
        // filtered out.
        assertEquals(1, mails(m, gid, 1, 10).size());
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            assertEquals(2, j.zcard(key));
        }
    }
}
