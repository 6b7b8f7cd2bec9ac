/*
 * Tests the partner endpoints of the group service. These cover making members partners, placing
 * members under a partner, the partner list and info views, the auto score setting, moving a
 * partner with its team, and the error codes each rule returns. Every test builds a fresh owner,
 * group and members through the inherited helpers. Each test then checks the response, the
 * database row read by db, and the Redis member hash read by memberField. The two static helpers
 * read a response's member set and a partner's Redis team set.
 */
package com.group;

import static com.group.MemberSettingsTest.db;
import static com.group.MemberSettingsTest.memberField;
import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PartnersTest extends GroupTestBase {

    /**
     * Collects the "uid" of every entry in the response's "members" array into a set. Assertions
     * then ignore the order of the listing, and repeated uids count once.
     */
    static Set<Integer> uids(ITObject r) {
        ITArray a = r.getTArray("members");
        Set<Integer> s = new HashSet<>();
        for (int i = 0; i < a.size(); i++) {
            s.add(a.getTObject(i).getInt("uid"));
        }
        return s;
    }

    static boolean inParList(int gid, int par, int uid) {
        // Checks whether uid is in the Redis set that GroupCache.genParListKey(gid, par) names in
        // the group1_db10 store. Members are stored as decimal strings, hence the "" + uid.
        return Redis.use("group1_db10").sismember(GroupCache.genParListKey(gid, par), "" + uid);
    }

    /** Members become partners and are placed under them; the partner views list them; auto score is stored. */
    @Test
    void partnersAreMadeFilledAndListed() throws Exception {
        // Owner o and three members. a becomes a partner under o, b becomes a partner under a, and
        // c is placed under a without becoming a partner.
        int o = newUser("o"), a = newUser("pa"), b = newUser("pb"), c = newUser("pc");
        int gid = newGroup(o);
        for (int u : new int[] { a, b, c }) {
            addMember(o, gid, u);
        }
        // events returns what the group publishes while the lambda runs. Making a a partner must
        // emit update_member for a first.
        List<ITObject> ev = events(gid, () -> {
            ITObject r = ok(o, "group/set_parent", "groupId", gid, "tagId", a);
            assertEquals(o, r.getInt("parentId"));
            assertEquals(1, r.getInt("partnerLev"));
        });
        assertEquals("update_member", ev.get(0).getString("cmd"));
        assertEquals(a, ev.get(0).getInt("uid"));
        // Partner a promotes b, and b's level is one above a's: 1 + 1 = 2.
        assertEquals(2, ok(a, "group/set_parent", "groupId", gid, "tagId", b).getInt("partnerLev"));
        ok(o, "group/distribute_member", "groupId", gid, "parId", a, "tagId", c);
        // Each change is checked in both stores: db gives the database column as an int, and
        // memberField gives the Redis hash field as a string.
        assertEquals(o, db(gid, a, "parentId"));
        assertEquals(1, db(gid, a, "partnerLev"));
        assertEquals("2", memberField(gid, b, "partnerLev"));
        assertEquals(a, db(gid, c, "parentId"));
        assertEquals("" + a, memberField(gid, c, "parentId"));
        // b is in a's set and also in o's set, so a partner's set holds its whole team below, not
        // only direct partners.
        assertTrue(inParList(gid, a, b) && inParList(gid, o, b));
        // For the owner the partner view holds only a. For a it holds a itself and b.
        assertEquals(Set.of(a), uids(ok(o, "group/get_partners", "groupId", gid, "limit", 0, "num", 10, "qid", 0)));
        assertEquals(Set.of(a, b), uids(ok(a, "group/get_partners", "groupId", gid, "limit", 0, "num", 10, "qid", 0)));
        ITObject pi = ok(o, "group/get_partner_infos", "groupId", gid, "tagId", o, "limit", 0, "num", 10, "simpleAll", 0, "diff", false);
        assertEquals(Set.of(a), uids(pi));
        // a's total is 2, matching the two members under it, b and c.
        assertEquals(2, pi.getTArray("members").getTObject(0).getInt("total"));
        // With diff true, a's view of its own team lists the partner b and the plain member c.
        assertEquals(Set.of(b, c), uids(ok(a, "group/get_partner_infos", "groupId", gid, "tagId", a, "limit", 0, "num", 10,
                "simpleAll", 0, "diff", true)));
        // A name search for "pa" finds a. A search by qid b with an empty name finds b.
        assertEquals(Set.of(a), uids(ok(o, "group/query_partner_infos", "groupId", gid, "qid", 0, "tagName", "pa")));
        assertEquals(Set.of(b), uids(ok(a, "group/query_partner_infos", "groupId", gid, "qid", b, "tagName", "")));
        assertEquals(Set.of(b, c), uids(ok(a, "group/get_partner_memebers", "groupId", gid, "limit", 0, "num", 10, "qid", 0)));
        // A score of 7 is stored as 7000 in both Redis and the database, a factor of 1000.
        ok(o, "group/set_partener_auto_score", "groupId", gid, "tagId", a, "score", 7);
        assertEquals("7000", memberField(gid, a, "autoscore"));
        assertEquals(7000, db(gid, a, "autoscore"));
    }

    /** move_partner puts a partner and its team under the mover, shifting partner levels and queue. */
    @Test
    void movePartnerTakesTheTeamAlong() throws Exception {
        int o = newUser("o"), a = newUser("a"), b = newUser("b"), e = newUser("e");
        int gid = newGroup(o);
        for (int u : new int[] { a, b, e }) {
            addMember(o, gid, u);
        }
        // Builds the chain o → a (level 1) → b (level 2) → e (level 3).
        ok(o, "group/set_parent", "groupId", gid, "tagId", a);
        ok(a, "group/set_parent", "groupId", gid, "tagId", b);
        ok(b, "group/set_parent", "groupId", gid, "tagId", e);
        // The owner's queue is set to 4. After the move, e takes this value, which shows moved
        // members take the queue of their new top.
        ok(o, "group/update_member_queue", "groupId", gid, "tagId", o, "queueid", 4);
        // Moving b under o lifts b from level 2 to 1 and its partner e from 3 to 2. Both levels
        // drop by the same one step.
        ITObject r = ok(o, "group/move_partner", "groupId", gid, "tag", b);
        assertEquals(o, r.getInt("parentId"));
        assertEquals(1, r.getInt("partnerLev"));
        assertEquals("" + o, memberField(gid, b, "parentId"));
        assertEquals(o, db(gid, b, "parentId"));
        assertEquals(1, db(gid, b, "partnerLev"));
        assertEquals("2", memberField(gid, e, "partnerLev"));
        assertEquals(2, db(gid, e, "partnerLev"));
        assertEquals("4", memberField(gid, e, "queueid"));
        // a's team set no longer holds b or e once they leave its team.
        assertFalse(inParList(gid, a, b) || inParList(gid, a, e));
        // The group hash's "stop" field reads "0" after the move.
        assertEquals("0", Redis.use("group1_db11").hget(GroupCache.genKey(gid), "stop"));
    }

    /** Rules: 1024 not a partner, 1010 not a plain member, 1023 already a partner, 1003 has a parent, 1 bad moves, 1014. */
    @Test
    void partnerRulesThrowTheirCodes() throws Exception {
        // Setup: a and x are partners under o, b is a partner under a, and k is a plain member
        // placed under a. d and n start as plain members of o.
        int o = newUser("o"), a = newUser("a"), b = newUser("b"), x = newUser("x"), k = newUser("k"), d = newUser("d"),
                n = newUser("n");
        int gid = newGroup(o);
        for (int u : new int[] { a, b, x, k, d, n }) {
            addMember(o, gid, u);
        }
        ok(o, "group/set_parent", "groupId", gid, "tagId", a);
        ok(o, "group/set_parent", "groupId", gid, "tagId", x);
        ok(a, "group/set_parent", "groupId", gid, "tagId", b);
        ok(o, "group/distribute_member", "groupId", gid, "parId", a, "tagId", k);
        // n is not a partner, so it cannot promote anyone.
        assertEquals(1024, code(n, "group/set_parent", "groupId", gid, "tagId", k));
        // d is made a manager (opt 1), which makes it no longer a plain member for the checks
        // below.
        ok(o, "group/update_member_mgr", "groupId", gid, "tagId", d, "opt", 1);
        assertEquals(1010, code(o, "group/set_parent", "groupId", gid, "tagId", d));
        assertEquals(1023, code(o, "group/set_parent", "groupId", gid, "tagId", a));
        // x cannot promote k because k already has parent a. a itself can promote k, to level 2.
        assertEquals(1003, code(x, "group/set_parent", "groupId", gid, "tagId", k));
        assertEquals(2, ok(a, "group/set_parent", "groupId", gid, "tagId", k).getInt("partnerLev"));
        assertEquals(1024, code(o, "group/distribute_member", "groupId", gid, "parId", n, "tagId", d));
        assertEquals(1010, code(o, "group/distribute_member", "groupId", gid, "parId", a, "tagId", d));
        assertEquals(1023, code(o, "group/distribute_member", "groupId", gid, "parId", a, "tagId", x));
        // n is placed under x, so a later placement of n under a meets an existing parent.
        ok(o, "group/distribute_member", "groupId", gid, "parId", x, "tagId", n);
        assertEquals(1003, code(o, "group/distribute_member", "groupId", gid, "parId", a, "tagId", n));
        // Moving oneself, a partner already directly under the mover, or one's own parent all give
        // 1.
        assertEquals(1, code(o, "group/move_partner", "groupId", gid, "tag", o));
        assertEquals(1024, code(o, "group/move_partner", "groupId", gid, "tag", n));
        assertEquals(1024, code(n, "group/move_partner", "groupId", gid, "tag", b));
        assertEquals(1, code(o, "group/move_partner", "groupId", gid, "tag", a));
        assertEquals(1, code(b, "group/move_partner", "groupId", gid, "tag", a));
        // n is outside a's team, so it can neither view a's partner infos nor set a's score. The
        // failed set leaves the Redis field absent (null).
        assertEquals(1014, code(n, "group/get_partner_infos", "groupId", gid, "tagId", a, "limit", 0, "num", 10, "simpleAll", 0,
                "diff", false));
        assertEquals(1014, code(n, "group/set_partener_auto_score", "groupId", gid, "tagId", a, "score", 7));
        assertNull(memberField(gid, a, "autoscore"));
        // The manager d promotes a fresh member, and the member lands under the owner at level 1,
        // not under d.
        ITObject r = ok(d, "group/set_parent", "groupId", gid, "tagId", newMember(o, gid));
        assertEquals(o, r.getInt("parentId"));
        assertEquals(1, r.getInt("partnerLev"));
    }

    /**
     * Creates a user named "u", adds it to gid through owner o, and returns its uid.
     */
    static int newMember(int o, int gid) throws Exception {
        int u = newUser("u");
        addMember(o, gid, u);
        return u;
    }
}
