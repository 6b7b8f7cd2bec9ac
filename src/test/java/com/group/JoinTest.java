/*
 * Tests how a user becomes a member of a group: by application, by owner verification and by
 * direct addition, and the result codes each step returns when refused. Success is checked in
 * three places: the member hash (opt 1, lev 3), the group_member row with its parentId, and the
 * group's gms counter and joins set. Refusals through res come back as a result field inside a
 * normal reply, while the unknown-group case surfaces as the call's own code.
 */
package com.group;

import static com.group.GroupsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.group.service.GroupService;
import com.taurus.core.entity.ITObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class JoinTest extends GroupTestBase {

    /**
     * Reads the result field, so a refusal here is a value inside a successful reply rather than a
     * failed call.
     */
    static int res(int uid, String cmd, Object... kv) throws Exception {
        return ok(uid, cmd, kv).getInt("result");
    }

    /**
     * Each test uses fresh users, so the joined group must be the first entry of get_groups.
     * parentId is matched as a column value, so "0" means no parent.
     */
    static void assertMember(int gid, int uid, String parentId) throws Exception {
        assertEquals("1", R10.hget(GroupMemberCache.genKey(gid, uid), "opt"));
        assertEquals("3", R10.hget(GroupMemberCache.genKey(gid, uid), "lev"));
        assertEquals(1, rows("group_member", "groupId=" + gid + " AND uid=" + uid + " AND parentId=" + parentId));
        assertEquals(gid, ok(uid, "group/get_groups").getTArray("list").getTObject(0).getInt("id"));
    }

    /** An application is listed and accepted; a direct add works; a player's card is read. */
    @Test
    void applyListAcceptAndAddDirectly() throws Exception {
        int owner = newUser("owner");
        int gid = newGroup(owner);
        int a = newUser("applicant");
        // events collects what the group publishes while the lambda runs. The first item is
        // update_joins, counting one pending application.
        List<ITObject> ev = events(gid, () -> assertEquals(0, res(a, "group/apply_group", "groupId", gid)));
        assertEquals("update_joins", ev.get(0).getUtfString("cmd"));
        assertEquals(1, ev.get(0).getInt("joins"));
        ITArray joins = ok(owner, "group/get_group_joins", "groupId", gid).getTArray("list");
        assertEquals(1, joins.size());
        assertEquals(a, joins.getTObject(0).getInt("id"));
        assertEquals("applicant", joins.getTObject(0).getString("nick"));

        assertEquals(0, res(owner, "group/verify_join_group", "groupId", gid, "tagId", a, "allow", true));
        assertMember(gid, a, "0");
        // Accepting removes the applicant from the group's joins set and raises gms from 1 to 2:
        // owner plus applicant.
        assertFalse(R11.sismember(GroupCache.genJoinsKey(gid), "" + a));
        assertEquals("2", R11.hget(GroupCache.genKey(gid), "gms"));

        int b = newUser("added");
        assertEquals(0, res(owner, "group/add_member", "groupId", gid, "tagId", b));
        assertMember(gid, b, "0");
        assertEquals("3", R11.hget(GroupCache.genKey(gid), "gms"));
        // a, now a member, can read b's card.
        ITObject card = ok(a, "group/get_player_info", "uid", b);
        assertEquals(b, card.getInt("uid"));
        assertEquals("added", card.getString("nick"));
    }

    /** Rules: codes 1000/1001/1033/1039, a refused application, add_member's refusals. */
    @Test
    void joinRefusals() throws Exception {
        int owner = newUser("o");
        int gid = newGroup(owner);
        int m = newUser("m");
        addMember(owner, gid, m);
        int w = newUser("w");
        // m is already a member, so applying gives 1001. w applies once, and a second apply while
        // still pending gives 1000.
        assertEquals(1001, res(m, "group/apply_group", "groupId", gid));
        assertEquals(0, res(w, "group/apply_group", "groupId", gid));
        assertEquals(1000, res(w, "group/apply_group", "groupId", gid));
        assertEquals(1001, res(owner, "group/verify_join_group", "groupId", gid, "tagId", m, "allow", true));
        // Refusal leaves no member hash and empties the joins list. Approving afterwards answers 0
        // but still adds no one, since no application remains.
        assertEquals(0, res(owner, "group/verify_join_group", "groupId", gid, "tagId", w, "allow", false));
        assertNull(R10.hget(GroupMemberCache.genKey(gid, w), "opt"));
        assertEquals(0, ok(owner, "group/get_group_joins", "groupId", gid).getTArray("list").size());
        assertEquals(0, res(owner, "group/verify_join_group", "groupId", gid, "tagId", w, "allow", true));
        assertNull(R10.hget(GroupMemberCache.genKey(gid, w), "opt"));

        // With a third info argument of 2, applications fail with 1039; setting it back to 0
        // restores them.
        assertEquals(0, call(owner, "group/update_group_info", info(gid, "g", 2, 0)).code());
        assertEquals(1039, res(w, "group/apply_group", "groupId", gid));
        assertEquals(0, call(owner, "group/update_group_info", info(gid, "g", 0, 0)).code());
        assertEquals(0, res(w, "group/apply_group", "groupId", gid));
        // Forcing gms to TYPE_1_NUM makes the group count as full, so apply, verify and add all
        // give 1033 and w stays out. gms is then reset to 2: owner plus m.
        R11.hset(GroupCache.genKey(gid), "gms", "" + GroupService.TYPE_1_NUM);
        int x = newUser("x");
        assertEquals(1033, res(x, "group/apply_group", "groupId", gid));
        assertEquals(1033, res(owner, "group/verify_join_group", "groupId", gid, "tagId", w, "allow", true));
        assertEquals(1033, res(owner, "group/add_member", "groupId", gid, "tagId", x));
        assertNull(R10.hget(GroupMemberCache.genKey(gid, w), "opt"));
        R11.hset(GroupCache.genKey(gid), "gms", "2");

        // add_member codes: 1001 when the target is already in, 1024 when the caller is a plain
        // member, 1002 when the caller is not in the group, 1031 after the target's invitation
        // field is set to "0", and 1 for a uid far past any created one.
        assertEquals(1001, res(owner, "group/add_member", "groupId", gid, "tagId", m));
        assertEquals(1024, res(m, "group/add_member", "groupId", gid, "tagId", x));
        assertEquals(1002, res(w, "group/add_member", "groupId", gid, "tagId", x));
        R0.hset(AccountCache.genKey(x), "invitation", "0");
        assertEquals(1031, res(owner, "group/add_member", "groupId", gid, "tagId", x));
        assertEquals(1, res(owner, "group/add_member", "groupId", gid, "tagId", x + 900_000_000));
        assertNull(R10.hget(GroupMemberCache.genKey(gid, x), "opt"));
        // An unknown group id fails the call itself with 1018, so it is read through
        // call(...).code() rather than res.
        assertEquals(1018, call(x, "group/apply_group", params("groupId", gid + 900_000_000)).code());
    }
}
