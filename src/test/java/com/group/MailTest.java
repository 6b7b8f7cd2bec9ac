package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class MailTest extends GroupTestBase {

    static void giveHp(int o, int gid, int m, int hp) throws Exception {
        ok(o, "group/update_member_hp", "groupId", gid, "tagId", m, "hp", hp, "self", false, "otherId", 0);
    }

    static ITArray mails(int m, int gid, int limit, int num) throws Exception {
        return ok(m, "group/get_mail_list", "groupId", gid, "limit", limit, "num", num).getTArray("list");
    }

    static Double tip(int gid, int m) {
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            return j.zscore(GroupCache.genMailTipKey(gid), "" + m);
        }
    }

    /** Job 11: a manager's hp change is mailed (mail zset, tip flag, update_mail_tip event); delete empties it. */
    @Test
    void pointChangeIsMailedAndDeleteEmpties() throws Exception {
        int o = newUser("boss"), m = newUser("m");
        int gid = newGroup(o);
        addMember(o, gid, m);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub sub = new JedisPubSub() {
            public void onMessage(String channel, String message) {
                events.add(message);
            }

            public void onSubscribe(String channel, int n) {
                subscribed.countDown();
            }
        };
        Thread t = new Thread(() -> {
            try (Jedis j = Redis.use("group1_db11").getJedis()) {
                j.subscribe(sub, "mgr_group");
            }
        });
        t.start();
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));
        giveHp(o, gid, m, 1000);
        giveHp(o, gid, m, -400);
        ITObject evt = null;
        for (String s; evt == null && (s = events.poll(5, TimeUnit.SECONDS)) != null;) {
            ITObject e = TObject.newFromJsonData(s);
            if (e.getInt("gid") == gid && "update_mail_tip".equals(e.getString("cmd"))) {
                evt = e;
            }
        }
        sub.unsubscribe();
        t.join(5000);
        assertNotNull(evt);
        assertEquals(m, evt.getInt("uid"));
        assertEquals(1.0, tip(gid, m));

        ITArray list = mails(m, gid, 0, 10);
        assertEquals(2, list.size());
        Set<Integer> hps = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            ITObject mail = TObject.newFromJsonData((String) list.get(i));
            assertEquals(o, mail.getInt("mgr_id"));
            assertEquals("boss", mail.getString("nick"));
            assertEquals(1, mail.getInt("type"));
            hps.add(mail.getInt("hp"));
        }
        assertEquals(Set.of(1000, -400), hps);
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
        Redis.use("group1_db10").zadd(key, System.currentTimeMillis() / 1000 - 864001, "{\"hp\":1}");
        giveHp(o, gid, m, 10);
        giveHp(o, gid, m, 20);
        assertEquals(1, mails(m, gid, 0, 1).size());
        assertEquals(1, mails(m, gid, 1, 10).size());
        try (Jedis j = Redis.use("group1_db10").getJedis()) {
            assertEquals(2, j.zcard(key));
        }
    }
}
