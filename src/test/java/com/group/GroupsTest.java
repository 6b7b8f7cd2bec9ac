/*
 * Integration tests that drive the running group server through its routes. After each call they
 * check the reply and the stored state: the groups and group_member tables, the group and member
 * hashes in group1_db11 and group1_db10, and the free_group and lh_ids lists in group1_db1. The
 * first test follows one group through creation, listing, entry, editing, pinning, a member
 * leaving and deletion. The second test checks the refusal codes.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class GroupsTest extends GroupTestBase {
    /**
     * group1_db1 holds free_group and lh_ids, group1_db10 holds the member hashes, and group1_db11
     * holds the group hashes and sorted sets.
     */
    static final Redis R0 = Redis.use("group1_db0"), R1 = Redis.use("group1_db1"), R10 = Redis.use("group1_db10"),
            R11 = Redis.use("group1_db11");

    /**
     * Runs f on a pooled Jedis inside try-with-resources, so the connection goes back even when f
     * throws.
     */
    static <T> T on(Redis r, Function<Jedis, T> f) {
        try (Jedis j = r.getJedis()) {
            return f.apply(j);
        }
    }

    /**
     * Counts matching rows by selecting a constant. The where string is pasted straight into the
     * SQL text.
     */
    static int rows(String table, String where) throws Exception {
        return DataBase.use().executeQueryByTArray("SELECT 1 FROM " + table + " WHERE " + where).size();
    }

    /**
     * The full parameter set of update_group_info, where only name, ban_apply and option vary. For
     * example, option 2 is expected to show up as "2" in the group hash.
     */
    static ITObject info(int gid, String name, int banApply, int option) {
        return params("groupId", gid, "name", name, "ban", false, "notice", "hi", "dissolve_opt", 1, "kick_opt", 1,
                "ban_apply", banApply, "ban_chat1", false, "ban_chat2", false, "option", option, "show_num", 0);
    }

    /** A group is created, listed, entered, edited, pinned, left by a member and deleted. */
    @Test
    void createListEnterEditPinDeleteAndLeave() throws Exception {
        int owner = newUser("owner");
        int gid = newGroup(owner);
        String gk = GroupCache.genKey(gid);
        // A new group is expected to have its row, "gms" set to "1", the owner's member hash with
        // lev "1", and 200 entries in its pids set.
        assertEquals(1, rows("groups", "id=" + gid + " AND owner=" + owner));
        assertEquals("1", R11.hget(gk, "gms"));
        assertEquals("1", R10.hget(GroupMemberCache.genKey(gid, owner), "lev"));
        assertEquals(200, (long) on(R11, j -> j.zcard(GroupCache.genPidsKey(gid))));
        ITArray list = ok(owner, "group/get_groups").getTArray("list");
        assertEquals(1, list.size());
        assertEquals(gid, list.getTObject(0).getInt("id"));
        assertEquals(owner, list.getTObject(0).getInt("owner"));
        ITObject pre = ok(owner, "group/get_preview");
        assertTrue(pre.getBoolean("is_group"));
        assertEquals(gid, pre.getInt("id"));

        // "svr:dead" gets the lower score, so it comes first in mgr_group, but it has no key.
        // enter_group must therefore skip it and answer with the host stored in "svr:<gid>".
        long now = System.currentTimeMillis();
        R11.zadd("mgr_group", -now - 1, "svr:dead");
        R11.zadd("mgr_group", -now, "svr:" + gid);
        R11.hset("svr:" + gid, "host", "127.0.0.1:" + gid);
        List<ITObject> ev = events(gid, () -> assertEquals(0, call(owner, "group/update_group_info", info(gid, "n2", 0, 2)).code()));
        assertEquals("update_group", ev.get(0).getUtfString("cmd"));
        assertEquals("n2", ev.get(0).getUtfString("name"));
        assertEquals("2", R11.hget(gk, "option"));
        assertEquals(1, rows("groups", "id=" + gid + " AND name='n2'"));
        ITObject in = ok(owner, "group/room/enter_group", "groupId", gid);
        assertEquals("127.0.0.1:" + gid, in.getString("host"));
        assertEquals("hi", in.getString("notice"));

        // The positive result of top_group is expected both as the group's score in the owner's
        // groups set and as top_time in get_groups.
        int t = ok(owner, "group/top_group", "groupId", gid, "top", true).getInt("result");
        assertTrue(t > 0);
        assertEquals(t, on(R11, j -> j.zscore(GroupCache.genGroupsKey(owner), "" + gid)).intValue());
        assertEquals(t, ok(owner, "group/get_groups").getTArray("list").getTObject(0).getInt("top_time"));

        // After leaving, the member hash stays with opt "2", while the row is gone and "gms" is
        // back at "1".
        int m = newUser("leaver");
        addMember(owner, gid, m);
        ok(m, "group/exit_group", "groupId", gid);
        assertEquals("2", R10.hget(GroupMemberCache.genKey(gid, m), "opt"));
        assertEquals(0, rows("group_member", "groupId=" + gid + " AND uid=" + m));
        assertEquals("1", R11.hget(gk, "gms"));
        assertEquals(0, ok(m, "group/get_groups").getTArray("list").size());

        // Deletion is expected to publish del_group, set the group hash's opt to "2" and remove
        // the row.
        ev = events(gid, () -> ok(owner, "group/del_group", "groupId", gid));
        assertEquals("del_group", ev.get(0).getUtfString("cmd"));
        assertEquals("2", R11.hget(gk, "opt"));
        assertEquals(0, rows("groups", "id=" + gid));
        assertEquals(0, ok(owner, "group/get_groups").getTArray("list").size());
        assertFalse(ok(owner, "group/get_preview").getBoolean("is_group"));
    }

    /** Rules: one group per owner, reserved ids, a half-made group's id, leaving needs option bit 2, no delete with rooms. */
    @Test
    void groupRefusals() throws Exception {
        int owner = newUser("o");
        int gid = newGroup(owner);
        // Puts the id back on free_group. The refused create (1027) must leave it there: lrem
        // finds exactly one copy and also removes it.
        R1.lpush("free_group", "" + gid);
        assertEquals(1027, call(owner, "group/create_group", params("name", "x", "type", 1, "pay_type", 1, "num", 0)).code());
        assertEquals(1L, (long) on(R1, j -> j.lrem("free_group", 0, "" + gid)));

        int o2 = newUser("o2");
        // lh is far above the ids newGroup hands out. Asking for it before it is in lh_ids gives
        // 1018. After lh and lh+1 are added to lh_ids and lh+1 is pushed onto free_group, a create
        // without num gives 1, while asking for lh by num succeeds.
        int lh = gid + 500_000_000;
        assertEquals(1018, call(o2, "group/create_group", params("name", "x", "type", 1, "pay_type", 1, "num", lh)).code());
        R1.sadd("lh_ids", "" + lh, "" + (lh + 1));
        on(R1, j -> j.rpush("free_group", "" + (lh + 1)));
        assertEquals(1, call(o2, "group/create_group", params("name", "x", "type", 1, "pay_type", 1, "num", 0)).code());
        assertEquals(lh, ok(o2, "group/create_group", "name", "x", "type", 1, "pay_type", 1, "num", lh).getInt("id"));
        // no name: the cache write fails after sp_create_group made the row, so the id stays taken
        int o3 = newUser("o3");
        on(R1, j -> j.rpush("free_group", "" + (lh + 2)));
        int half = call(o3, "group/create_group", params("type", 1, "pay_type", 1, "num", 0)).code();
        // lrem returning 0 shows that lh+2 left free_group and was not pushed back.
        assertEquals(0L, (long) on(R1, j -> j.lrem("free_group", 0, "" + (lh + 2))), "a created id is not freed again");
        assertEquals(1, half);

        int m = newUser("m");
        addMember(owner, gid, m);
        // The option set by create_group lacks bit 2, so exit_group gives 1041. In the member's
        // list the group then shows owner 0 and lev 3.
        assertEquals(1041, call(m, "group/exit_group", params("groupId", gid)).code());
        ITObject g = ok(m, "group/get_groups").getTArray("list").getTObject(0);
        assertEquals(0, g.getInt("owner"));
        assertEquals(3, g.getInt("lev"));

        // Any entry in the rooms index blocks deletion with 1020, so the index is dropped before
        // the real delete.
        R11.zadd(GroupCache.genRoomsKey(gid), 100000, "room:" + gid);
        assertEquals(1020, call(owner, "group/del_group", params("groupId", gid)).code());
        on(R11, j -> j.del(GroupCache.genRoomsKey(gid)));
        ok(owner, "group/del_group", "groupId", gid);
        // Once the group is deleted, both top_group and del_group answer 1018, and the member's
        // list and groups set are empty.
        assertEquals(1018, call(owner, "group/top_group", params("groupId", gid, "top", true)).code());
        assertEquals(1018, call(owner, "group/del_group", params("groupId", gid)).code());
        assertEquals(0, ok(m, "group/get_groups").getTArray("list").size());
        assertEquals(0L, (long) on(R11, j -> j.zcard(GroupCache.genGroupsKey(m))));
    }
}
