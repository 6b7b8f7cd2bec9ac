/*
 * Tests member listing, search, parents and kicking in a group. Each test builds a small tree: the
 * owner adds members, set_parent makes one a partner, and members added by that partner get it as
 * their parent. Reads are checked against what each caller may see. Kicks are checked against the
 * member hash, the group_member table, the group's gms counter and the kick log. Round counts used
 * by the log and the lists are written beforehand with CountUtil.
 */
package com.group;

import static com.group.GroupsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.CountUtil;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;

import org.junit.jupiter.api.Test;

class MembersTest extends GroupTestBase {

    static ITArray members(ITObject p) {
        return p.getTArray("members");
    }

    /**
     * Returns the call's own code, so refusals are read as codes rather than as a result field.
     */
    static int kick(int uid, int gid, int tag) throws Exception {
        return call(uid, "group/del_member", params("groupId", gid, "tagId", tag)).code();
    }

    /** Lists, counts, searches and parents reflect the members; a kick removes one and is logged. */
    @Test
    void listCountFindKickAndLog() throws Exception {
        int o = newUser("owner");
        int gid = newGroup(o);
        int a = newUser("anna"), b = newUser("bee"), d = newUser("dan");
        addMember(o, gid, a);
        addMember(o, gid, b);
        ok(o, "group/set_parent", "groupId", gid, "tagId", a);
        // a adds d itself, so d's parent is a. o, a, b and d make four members.
        addMember(a, gid, d);
        for (int u : new int[] { b, d }) {
            // Round counts are logged through countLogByDay in group1_db9: 7 for b and 3 for d.
            // They are read back later as total_round and as the kick log's round.
            on(Redis.use("group1_db9"), j -> {
                CountUtil.countLogByDay("g" + gid + ":round:m" + u, u == b ? 7 : 3, j);
                return null;
            });
        }

        ITObject all = ok(o, "group/get_members", "groupId", gid, "limit", 0, "num", 10);
        assertEquals(4, all.getLong("member_num"));
        assertEquals(4, members(all).size());
        // a sees only its own team, itself first and then d, so member_num is 2.
        ITObject own = ok(a, "group/get_members", "groupId", gid, "limit", 0, "num", 10);
        assertEquals(2, own.getLong("member_num"));
        assertEquals(a, members(own).getTObject(0).getInt("uid"));
        assertEquals(d, members(own).getTObject(1).getInt("uid"));
        ITArray sub = members(ok(o, "group/get_members_1", "groupId", gid, "tagId", a, "online", 0, "type", 0, "limit", 0,
                "num", 10));
        assertEquals(2, sub.size());
        assertEquals(d, sub.getTObject(1).getInt("uid"));
        assertEquals(3, sub.getTObject(1).getInt("total_round"));
        assertEquals(4, ok(o, "group/get_member_count", "groupId", gid).getLong("member_num"));

        ITObject f = members(ok(o, "group/find_member", "groupId", gid, "queryId", d, "tagName", "")).getTObject(0);
        assertEquals(a, f.getInt("parentId"));
        assertEquals("anna", f.getString("parentId_nick"));
        ITArray byNick = members(ok(o, "group/find_member", "groupId", gid, "queryId", 0, "tagName", "bee"));
        assertEquals(1, byNick.size());
        assertEquals(b, byNick.getTObject(0).getInt("uid"));
        // 3000000000 exceeds int range, so reading it with getLong checks that hp is not cut to 32
        // bits.
        R10.hset(GroupMemberCache.genKey(gid, d), "hp", "3000000000");
        assertEquals(3000000000L, members(ok(o, "group/find_member", "groupId", gid, "queryId", 0, "tagName", "dan"))
                .getTObject(0).getLong("hp"));
        assertEquals(d, ok(d, "group/find_member1", "groupId", gid).getInt("uid"));
        // Parents run from the nearest upward: a, then the owner.
        ITArray parents = ok(d, "group/get_member_parents", "groupId", gid).getTArray("list");
        assertEquals(2, parents.size());
        assertEquals(a, parents.getInt(0));
        assertEquals(o, parents.getInt(1));

        assertEquals(0, kick(o, gid, b));
        // After a kick, the member hash stays with opt "2", while the table row is gone and gms
        // drops from 4 to 3.
        assertEquals("2", R10.hget(GroupMemberCache.genKey(gid, b), "opt"));
        assertEquals(0, rows("group_member", "groupId=" + gid + " AND uid=" + b));
        assertEquals("3", R11.hget(GroupCache.genKey(gid), "gms"));
        assertEquals(0, ok(b, "group/get_groups").getTArray("list").size());
        // b is no longer a member, so find_member1 fails with 1002.
        assertEquals(1002, call(b, "group/find_member1", params("groupId", gid)).code());
        assertEquals(3, ok(o, "group/get_member_count", "groupId", gid).getLong("member_num"));
        ITArray log = ok(o, "group/log/get_kick_log", "groupId", gid, "limit", 0, "num", 10).getTArray("list");
        assertEquals(1, log.size());
        ITObject e = log.getTObject(0);
        assertEquals(b, e.getInt("id"));
        assertEquals("bee", e.getUtfString("nick"));
        assertEquals(o, e.getInt("opid"));
        // The logged round is b's 7, from the counts written above.
        assertEquals(7, e.getInt("round"));
        assertEquals("队员", e.getUtfString("group"));
    }

    /** Rules: who may see whom, and the refusals of a kick. */
    @Test
    void visibilityAndKickRefusals() throws Exception {
        int o = newUser("o");
        int gid = newGroup(o);
        int m = newUser("m"), n = newUser("n"), p = newUser("p"), q = newUser("q"), c = newUser("c");
        for (int u : new int[] { m, n, p, q }) {
            addMember(o, gid, u);
        }
        ok(o, "group/set_parent", "groupId", gid, "tagId", q);
        addMember(q, gid, c);
        // q, a partner, finds c in its team but not m outside it. Asking for m's sub-list gives
        // 1014.
        assertEquals(1, members(ok(q, "group/find_member", "groupId", gid, "queryId", c, "tagName", "")).size());
        assertEquals(0, members(ok(q, "group/find_member", "groupId", gid, "queryId", m, "tagName", "")).size());
        assertEquals(1014, call(q, "group/get_members_1", params("groupId", gid, "tagId", m, "online", 0, "type", 0,
                "limit", 0, "num", 10)).code());

        // Kick codes: 1002 when the target is not a member, 1024 when the caller is plain, 1014
        // for a partner acting outside its team, 1009 when the target heads a team, and 1014 for a
        // manager kicking the owner and again once p's permission is 0.
        assertEquals(1002, kick(o, gid, newUser("x")));
        assertEquals(1024, kick(n, gid, m));
        assertEquals(1014, kick(q, gid, m));
        assertEquals(1009, kick(o, gid, q));
        ok(o, "group/update_member_mgr", "groupId", gid, "tagId", p, "opt", 1);
        assertEquals(1014, kick(p, gid, o));
        ok(o, "group/set_mgr_permission", "groupId", gid, "tag", p, "permission", 0);
        assertEquals(1014, kick(p, gid, m));

        ok(o, "group/update_member_hp", "groupId", gid, "tagId", m, "hp", 1000, "self", false, "otherId", 0);
        // m holding hp 1000 gives 1015. After m saves it to the bank, a room of this group that
        // lists m with status 1 gives 1016.
        assertEquals(1015, kick(o, gid, m));
        ok(m, "group/save_bank_hp", "groupId", gid, "tagId", m, "hp", 1000L);
        String room = "room:" + gid;
        R11.zadd(GroupCache.genRoomsKey(gid), 0, room);
        R0.hset(room, "players", "[" + n + "," + m + "]");
        R0.hset(room, "status", "1");
        assertEquals(1016, kick(o, gid, m));
        // With status 3 and a reward_hp value set, the kick gives 1036, and it still does after
        // that key is deleted. m stays a member with its row.
        R0.hset(room, "status", "3");
        String rhp = "g{" + gid + "}:m" + m + ":reward_hp";
        R10.set(rhp, "5");
        assertEquals(1036, kick(o, gid, m));
        on(R10, j -> j.del(rhp));
        assertEquals(1036, kick(o, gid, m));
        assertEquals("1", R10.hget(GroupMemberCache.genKey(gid, m), "opt"));
        assertEquals(1, rows("group_member", "groupId=" + gid + " AND uid=" + m));
        // Deleting n's account hash does not drop n from get_members: o, m, n, p, q and c still
        // make six.
        on(R0, j -> j.del(AccountCache.genKey(n)));
        assertEquals(6, members(ok(o, "group/get_members", "groupId", gid, "limit", 0, "num", 10)).size());
    }

    /** get_kick_log: a page of num entries holds num, and the next page starts after it. */
    @Test
    void kickLogPagesDoNotOverlap() throws Exception {
        int o = newUser("o"), a = newUser("a"), b = newUser("b");
        int gid = newGroup(o);
        addMember(o, gid, a);
        addMember(o, gid, b);
        assertEquals(0, kick(o, gid, a));
        assertEquals(0, kick(o, gid, b));
        // limit is an offset: page 0 holds the later kick, b, and page 1 the earlier one, a.
        ITArray first = ok(o, "group/log/get_kick_log", "groupId", gid, "limit", 0, "num", 1).getTArray("list");
        ITArray second = ok(o, "group/log/get_kick_log", "groupId", gid, "limit", 1, "num", 1).getTArray("list");
        assertEquals(1, first.size());
        assertEquals(b, first.getTObject(0).getInt("id"));
        assertEquals(1, second.size());
        assertEquals(a, second.getTObject(0).getInt("id"));
    }
}
