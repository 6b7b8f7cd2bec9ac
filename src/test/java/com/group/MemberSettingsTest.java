/*
 * Tests the per-member settings a manager can change and who may change them. Each command is sent
 * through ok or code and then verified in the member hash in group1_db10, in the group_member
 * table, or in the find_member and get_ban_desk_list replies. Roles are built the same way in each
 * test: the owner adds members, set_parent turns one into a partner, distribute_member puts others
 * under it, and update_member_mgr with set_mgr_permission makes a manager with a chosen permission
 * value.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupMemberCache;
import com.group.service.GroupService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MemberSettingsTest extends GroupTestBase {

    static String memberField(int gid, int uid, String f) {
        return Redis.use("group1_db10").hget(GroupMemberCache.genKey(gid, uid), f);
    }

    /**
     * The column name is joined into the SQL text, while groupId and uid are bound parameters.
     * Only the first row is read.
     */
    static int db(int gid, int uid, String col) throws Exception {
        return DataBase.use().executeQueryByTArray("SELECT " + col + " FROM group_member WHERE groupId=? AND uid=?", gid, uid)
                .getTObject(0).getInt(col);
    }

    /**
     * tag is the member whose ban-desk list is set, and ban_list holds the uids to add. del_list
     * is always sent empty.
     */
    static ITObject banDesk(int gid, int tag, int... ids) {
        ITArray a = TArray.newInstance();
        for (int i : ids) {
            a.addInt(i);
        }
        ITObject p = params("groupId", gid, "tag", tag);
        p.putTArray("ban_list", a);
        p.putTArray("del_list", TArray.newInstance());
        return p;
    }

    /** Score, queue, see, manager, permission, ban, black and ban-desk settings are stored and read back. */
    @Test
    void settingsAreStoredAndReadBack() throws Exception {
        int o = newUser("o"), a = newUser("a"), b = newUser("b"), c = newUser("c");
        int gid = newGroup(o);
        addMember(o, gid, a);
        addMember(o, gid, b);
        addMember(o, gid, c);
        ok(o, "group/update_member_score", "groupId", gid, "tagId", a, "score", 5);
        ok(o, "group/update_member_queue", "groupId", gid, "tagId", a, "queueid", 3);
        ok(o, "group/update_member_see", "groupId", gid, "tagId", a, "seeid", 2);
        ok(o, "group/ban_member", "groupId", gid, "tagId", a, "optType", 1, "ban", 1);
        ok(o, "group/black_member", "groupId", gid, "tagId", a, "optType", 1, "ban", 1, "ban_rate", 0, "ban_value", 0);
        // Promoting b returns a starting permission of 31. The next call replaces it with the
        // ban-desk bit alone.
        assertEquals(31, ok(o, "group/update_member_mgr", "groupId", gid, "tagId", b, "opt", 1).getInt("permission"));
        ok(o, "group/set_mgr_permission", "groupId", gid, "tag", b, "permission", GroupService.PERMISSION_BAN_DESKMATE);
        assertEquals("5", memberField(gid, a, "score"));
        // For optType 1 the black key is the member's own hash key. The ban is mirrored into the
        // table, as is b's manager level of 2.
        assertEquals(GroupMemberCache.genKey(gid, a), memberField(gid, a, "group_black_key"));
        assertEquals(1, db(gid, a, "ban"));
        assertEquals(2, db(gid, b, "lev"));
        ITObject fa = ok(o, "group/find_member", "groupId", gid, "queryId", a, "tagName", "").getTArray("members").getTObject(0);
        assertEquals(3, fa.getInt("queueid"));
        assertEquals(2, fa.getInt("seeid"));
        assertEquals(1, fa.getInt("ban"));
        ITObject fb = ok(o, "group/find_member", "groupId", gid, "queryId", b, "tagName", "").getTArray("members").getTObject(0);
        assertEquals(2, fb.getInt("lev"));
        assertEquals(GroupService.PERMISSION_BAN_DESKMATE, fb.getInt("permission"));
        // b, holding only the ban-desk permission, may set a's list. Reply order is not fixed, so
        // uids are compared as a set.
        assertEquals(0, call(b, "group/set_ban_desk", banDesk(gid, a, c, b)).code());
        ITArray list = ok(o, "group/get_ban_desk_list", "groupId", gid, "tag", a).getTArray("list");
        assertEquals(Set.of(b, c), Set.of(list.getTObject(0).getInt("uid"), list.getTObject(1).getInt("uid")));
        // The ban is also written under c's key in group1_db11, as a set holding a.
        assertTrue(Redis.use("group1_db11").sismember("ban{" + gid + "}:" + c, "" + a));
    }

    /** Rules: plain members act only on their team, admins need bits 8/16, only the owner blacklists, gods need gods_special. */
    @Test
    void permissionRulesThrow1014() throws Exception {
        // p becomes a partner with k in its team, x stays a plain member outside it, d becomes a
        // manager, and g is later made a god.
        int o = newUser("o"), p = newUser("p"), k = newUser("k"), x = newUser("x"), d = newUser("d"), g = newUser("g");
        int gid = newGroup(o);
        for (int u : new int[] { p, k, x, d, g }) {
            addMember(o, gid, u);
        }
        ok(o, "group/set_parent", "groupId", gid, "tagId", p);
        ok(o, "group/distribute_member", "groupId", gid, "parId", p, "tagId", k);
        // A partner may change the score of a member of its own team.
        ok(p, "group/update_member_score", "groupId", gid, "tagId", k, "score", 9);
        assertEquals("9", memberField(gid, k, "score"));
        // x heads no team and is not a manager, so all four commands on k give 1014.
        assertEquals(1014, code(x, "group/update_member_score", "groupId", gid, "tagId", k, "score", 1));
        assertEquals(1014, code(x, "group/update_member_see", "groupId", gid, "tagId", k, "seeid", 1));
        assertEquals(1014, code(x, "group/update_member_queue", "groupId", gid, "tagId", k, "queueid", 1));
        assertEquals(1014, code(x, "group/ban_member", "groupId", gid, "tagId", k, "optType", 1, "ban", 1));
        ok(o, "group/update_member_mgr", "groupId", gid, "tagId", d, "opt", 1);
        ok(o, "group/set_mgr_permission", "groupId", gid, "tag", d, "permission", GroupService.PERMISSION_BAN_DESKMATE);
        // With only the ban-desk bit, d is refused ban and queue changes, and k's queueid stays
        // "0". black_member is refused to the manager as well.
        assertEquals(1014, code(d, "group/ban_member", "groupId", gid, "tagId", k, "optType", 1, "ban", 1));
        assertEquals(1014, code(d, "group/update_member_queue", "groupId", gid, "tagId", k, "queueid", 1));
        assertEquals("0", memberField(gid, k, "queueid"));
        assertEquals(1014, code(d, "group/black_member", "groupId", gid, "tagId", k, "optType", 1, "ban", 1, "ban_rate", 0, "ban_value", 0));
        // Replacing the permission with PERMISSION_BAN drops the ban-desk bit, so ban-desk
        // commands now give 1014 while ban_member succeeds.
        ok(o, "group/set_mgr_permission", "groupId", gid, "tag", d, "permission", GroupService.PERMISSION_BAN);
        assertEquals(1014, call(d, "group/set_ban_desk", banDesk(gid, k, x)).code());
        assertEquals(1014, code(d, "group/get_ban_desk_list", "groupId", gid, "tag", k));
        ok(d, "group/ban_member", "groupId", gid, "tagId", k, "optType", 1, "ban", 1);
        assertEquals("1", memberField(gid, k, "ban"));
        // Once g is in gods, black_member on g fails even for the owner, and no black key is
        // written.
        Redis.use("group1_db1").sadd("gods", "" + g);
        assertEquals(1014, code(o, "group/black_member", "groupId", gid, "tagId", g, "optType", 1, "ban", 1, "ban_rate", 0, "ban_value", 0));
        assertNull(memberField(gid, g, "group_black_key"));
        // A target that is not in the group gives 1002.
        assertEquals(1002, code(o, "group/ban_member", "groupId", gid, "tagId", newUser("n"), "optType", 1, "ban", 1));
    }

    /** Rules of update_member_mgr (1023 partner, 1003 has a parent, 1 wrong level) and set_mgr_permission (1008). */
    @Test
    void managerRules() throws Exception {
        int o = newUser("o"), p = newUser("p"), k = newUser("k"), d = newUser("d");
        int gid = newGroup(o);
        for (int u : new int[] { p, k, d }) {
            addMember(o, gid, u);
        }
        ok(o, "group/set_parent", "groupId", gid, "tagId", p);
        ok(o, "group/distribute_member", "groupId", gid, "parId", p, "tagId", k);
        // p heads a team, giving 1023; k has a parent, giving 1003; opt 2 on d, who is not yet a
        // manager, gives 1; and setting permission on a non-manager gives 1008.
        assertEquals(1023, code(o, "group/update_member_mgr", "groupId", gid, "tagId", p, "opt", 1));
        assertEquals(1003, code(o, "group/update_member_mgr", "groupId", gid, "tagId", k, "opt", 1));
        assertEquals(1, code(o, "group/update_member_mgr", "groupId", gid, "tagId", d, "opt", 2));
        assertEquals(1008, code(o, "group/set_mgr_permission", "groupId", gid, "tag", d, "permission", 8));
        ok(o, "group/update_member_mgr", "groupId", gid, "tagId", d, "opt", 1);
        // Demoting with opt 2 answers permission 0 and returns d to lev 3 in both the hash and the
        // table.
        assertEquals(0, ok(o, "group/update_member_mgr", "groupId", gid, "tagId", d, "opt", 2).getInt("permission"));
        assertEquals("3", memberField(gid, d, "lev"));
        assertEquals("0", memberField(gid, d, "permission"));
        assertEquals(3, db(gid, d, "lev"));
    }

    /** Ban and black of a partner with optType 2 reach its team; black takes black_rate; a banned team's head may not ban. */
    @Test
    void partnerBanAndBlackSpreadDownTheTeam() throws Exception {
        int o = newUser("o"), p = newUser("p"), k = newUser("k"), g = newUser("g");
        int gid = newGroup(o);
        for (int u : new int[] { p, k, g }) {
            addMember(o, gid, u);
        }
        ok(o, "group/set_parent", "groupId", gid, "tagId", p);
        ok(o, "group/distribute_member", "groupId", gid, "parId", p, "tagId", k);
        ok(o, "group/distribute_member", "groupId", gid, "parId", p, "tagId", g);
        // optType 2 on partner p marks p with group_ban and gives k both ban and group_ban, in the
        // hash and in the table.
        ok(o, "group/ban_member", "groupId", gid, "tagId", p, "optType", 2, "ban", 1);
        assertEquals("1", memberField(gid, p, "group_ban"));
        assertEquals("1", memberField(gid, k, "ban"));
        assertEquals("1", memberField(gid, k, "group_ban"));
        assertEquals(1, db(gid, k, "ban"));
        // p, whose team is banned, may not lift k's ban and gets 1025.
        assertEquals(1025, code(p, "group/ban_member", "groupId", gid, "tagId", k, "optType", 1, "ban", 0));
        // The stored black rate of 30 is what lands in group_black_rate, not the ban_rate of 5
        // sent with the call. ban_value 500 becomes the max value.
        Redis.use("group1_db1").hset("black_rate", "black", "30");
        Redis.use("group1_db1").sadd("gods", "" + g);
        ok(o, "group/black_member", "groupId", gid, "tagId", p, "optType", 2, "ban", 1, "ban_rate", 5, "ban_value", 500);
        String pk = GroupMemberCache.genKey(gid, p);
        assertEquals("1", memberField(gid, p, "black"));
        assertEquals("30", memberField(gid, p, "group_black_rate"));
        assertEquals("500", memberField(gid, p, "group_black_max_value"));
        assertEquals(pk, memberField(gid, p, "group_black_key"));
        // k, in p's team, shares p's black key, while g, made a god, is skipped and gets none.
        assertEquals(pk, memberField(gid, k, "group_black_key"));
        assertNull(memberField(gid, g, "group_black_key"));
    }

    /** set_ban_desk with ban_list [0] clears the tag's list, answers 0 and releases its lock. */
    @Test
    void banDeskClearedWithZero() throws Exception {
        int o = newUser("o"), a = newUser("a"), c = newUser("c");
        int gid = newGroup(o);
        addMember(o, gid, a);
        addMember(o, gid, c);
        assertEquals(0, call(o, "group/set_ban_desk", banDesk(gid, a, c)).code());
        long start = System.currentTimeMillis();
        // A ban_list holding only 0 clears a's set, and the repeated call must also answer 0.
        assertEquals(0, call(o, "group/set_ban_desk", banDesk(gid, a, 0)).code());
        assertEquals(0, Redis.use("group1_db11").scard("ban{" + gid + "}:" + a));
        assertEquals(0, call(o, "group/set_ban_desk", banDesk(gid, a, 0)).code());
        // The time bound covers both clearing calls, so a lock left held by the first would push
        // the second past it.
        assertTrue(System.currentTimeMillis() - start < 5000, "the ban_desk lock was released");
    }

    /** black_member of a plain member (optType 1) stores black and the rate fields in its own hash. */
    @Test
    void blackOfAPlainMemberIsStored() throws Exception {
        int o = newUser("o"), a = newUser("a");
        int gid = newGroup(o);
        addMember(o, gid, a);
        Redis.use("group1_db1").hset("black_rate", "white", "40");
        // With ban 2 the rate comes from the white field (40), not from the ban_rate of 0 sent.
        // black and group_black take 2, the max value is 300, and the now value starts at 0.
        ok(o, "group/black_member", "groupId", gid, "tagId", a, "optType", 1, "ban", 2, "ban_rate", 0, "ban_value", 300);
        assertEquals("2 2 40 300 0", memberField(gid, a, "black") + " " + memberField(gid, a, "group_black") + " " + memberField(gid, a, "group_black_rate")
                + " " + memberField(gid, a, "group_black_max_value") + " " + memberField(gid, a, "group_black_now_value"));
    }
}
