package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.group.service.NetManager;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

class GateTest extends GroupTestBase {

    /** Job 2: a live session passes the gate and the action runs for its uid. */
    @Test
    void liveSessionReachesTheActionWithItsUid() throws Exception {
        int u = newUser("gate");
        int gid = newGroup(u);
        assertEquals(u, ok(u, "group/find_member1", "groupId", gid).getInt("uid"));
    }

    /** Job 2: an old client version, an unknown and an empty session are refused. */
    @Test
    void oldVersionAndBadSessionsAreRefused() throws Exception {
        int u = newUser("gate2");
        Redis db1 = Redis.use("group1_db1");
        try {
            db1.hset("web_config", "force_ver", "" + NetManager.VERSION);
            assertEquals(0, call(u, "group/get_preview", params()).code());
            db1.hset("web_config", "force_ver", "" + (NetManager.VERSION + 1));
            assertEquals(426, call(u, "group/get_preview", params()).code());
        } finally {
            db1.hset("web_config", "force_ver", "1");
        }
        assertEquals(401, call("session:999999999", "group/get_preview", params()).code());
        assertEquals(401, call("", "group/get_preview", params()).code());
    }
}
