package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.group.service.NetManager;

import org.junit.jupiter.api.Test;

class GateTest extends GroupTestBase {

    /** A live session passes the gate and the action runs for its uid. */
    @Test
    void liveSessionReachesTheActionWithItsUid() throws Exception {
        int u = newUser("gate");
        int gid = newGroup(u);
        assertEquals(u, ok(u, "group/find_member1", "groupId", gid).getInt("uid"));
    }

    /** An old client version, an unknown and an empty session are refused. */
    @Test
    void oldVersionAndBadSessionsAreRefused() throws Exception {
        int u = newUser("gate2");
        int version = NetManager.VERSION;
        try {
            NetManager.VERSION = 1;
            assertEquals(0, call(u, "group/get_preview", params()).code());
            NetManager.VERSION = 0;
            assertEquals(WebInterceptor.CODE_OLD_VERSION, call(u, "group/get_preview", params()).code());
        } finally {
            NetManager.VERSION = version;
        }
        assertEquals(WebInterceptor.CODE_BAD_SESSION, call("session:999999999", "group/get_preview", params()).code());
        assertEquals(WebInterceptor.CODE_BAD_SESSION, call("", "group/get_preview", params()).code());
    }
}
