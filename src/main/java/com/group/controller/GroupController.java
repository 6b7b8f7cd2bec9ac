/*
 * Maps each action key of the group route to one GroupService call. Each action reads the named
 * request parameters, adds the caller's uid that WebInterceptor stored where the call takes it,
 * and returns an answer in one of three shapes: an object the service builds, an int or array
 * wrapped by result or list, or null when the controller does not use what the call gives. For
 * get_rewards, get_all_plays and set_ban_playid the controller makes an empty object, the service
 * fills it in place, and that object is the answer. Nothing is kept between requests; each action
 * reads its parameters afresh through getParams.
 */
package com.group.controller;

import com.group.service.GroupService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.web.ActionKey;
import com.taurus.web.Controller;

/**
 * Route "group": one action per GroupService request. Parameters come from the request under the
 * service's names; the caller's uid comes from the session (WebInterceptor). An int result is sent
 * as {"result": n}, an array as {"list": [...]}.
 */
public class GroupController extends Controller {

    /**
     * Reads the value WebInterceptor.intercept put under "uid", the id from a session hash whose
     * key matched session:<id>. It only holds a value once the interceptor has run for the
     * request.
     */
    private int uid() {
        return getAttr("uid");
    }

    /**
     * Builds a new TObject on each call, so one action's answer never carries fields left by
     * another.
     */
    private static ITObject result(int value) {
        ITObject obj = TObject.newInstance();
        obj.putInt("result", value);
        return obj;
    }

    /**
     * Used by get_groups, get_group_joins, get_member_parents, get_ban_desk_list and
     * get_mail_list, whose service calls give an ITArray.
     */
    private static ITObject list(ITArray list) {
        ITObject obj = TObject.newInstance();
        obj.putTArray("list", list);
        return obj;
    }

    @ActionKey("get_groups")
    public ITObject getGroups() throws Exception {
        // No request parameter is read; the session uid is the only input.
        return list(GroupService.getGroups(uid()));
    }

    @ActionKey("get_preview")
    public ITObject getPreview() throws Exception {
        return GroupService.getPreview(uid());
    }

    @ActionKey("create_group")
    public ITObject createGroup() throws Exception {
        ITObject p = getParams();
        // The creator is the session uid; name, type, pay_type and num come from the request. The
        // service's object is returned unchanged.
        return GroupService.createGroup(p.getString("name"), uid(), p.getInt("type"), p.getInt("pay_type"), p.getInt("num"));
    }

    @ActionKey("del_group")
    public ITObject delGroup() throws Exception {
        ITObject p = getParams();
        // Any result of the call is dropped and the action answers null. The same holds for every
        // action below that returns null.
        GroupService.delGroup(p.getInt("groupId"), uid());
        return null;
    }

    @ActionKey("exit_group")
    public ITObject exitGroup() throws Exception {
        ITObject p = getParams();
        GroupService.exitGroup(p.getInt("groupId"), uid());
        return null;
    }

    @ActionKey("apply_group")
    public ITObject applyGroup() throws Exception {
        ITObject p = getParams();
        // The session uid is the applicant, so no target id is read; the service's int is wrapped
        // as result.
        return result(GroupService.applyGroup(p.getInt("groupId"), uid()));
    }

    @ActionKey("verify_join_group")
    public ITObject verifyJoinGroup() throws Exception {
        ITObject p = getParams();
        // tagId and allow come from the request, and the session uid is passed second, ahead of
        // tagId.
        return result(GroupService.verifyJoinGroup(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getBoolean("allow")));
    }

    @ActionKey("get_player_info")
    public ITObject getPlayerInfo() throws Exception {
        ITObject p = getParams();
        // Here uid is a request parameter, not the session uid, so whatever player id the client
        // sends reaches the service and the caller's own uid is not used.
        return GroupService.getPlayerInfo(p.getInt("uid"));
    }

    @ActionKey("add_member")
    public ITObject addMember() throws Exception {
        ITObject p = getParams();
        return result(GroupService.addMember(p.getInt("groupId"), uid(), p.getInt("tagId")));
    }

    @ActionKey("set_parent")
    public ITObject setParent() throws Exception {
        ITObject p = getParams();
        // tagId is the member acted on; the service's object is returned as is.
        return GroupService.setParent(p.getInt("groupId"), uid(), p.getInt("tagId"));
    }

    @ActionKey("update_member_score")
    public ITObject updateMemberScore() throws Exception {
        ITObject p = getParams();
        GroupService.updateMemberScore(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("score"));
        return null;
    }

    @ActionKey("update_member_queue")
    public ITObject updateMemberQueue() throws Exception {
        ITObject p = getParams();
        GroupService.updateMemberQueue(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("queueid"));
        return null;
    }

    @ActionKey("update_member_see")
    public ITObject updateMemberSee() throws Exception {
        ITObject p = getParams();
        GroupService.updateMemberSee(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("seeid"));
        return null;
    }

    @ActionKey("update_member_hp")
    public ITObject updateMemberHp() throws Exception {
        ITObject p = getParams();
        // hp is read with getInt here, while take_hp, take_bank_hp and save_bank_hp read it with
        // getLong. self and otherId pass through untouched.
        return GroupService.updateMemberHp(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("hp"),
                p.getBoolean("self"), p.getInt("otherId"));
    }

    @ActionKey("get_take_info")
    public ITObject getTakeInfo() throws Exception {
        ITObject p = getParams();
        return GroupService.getTakeInfo(p.getInt("groupId"), uid(), p.getInt("tagId"));
    }

    @ActionKey("get_bank_info")
    public ITObject getBankInfo() throws Exception {
        ITObject p = getParams();
        return GroupService.getBankInfo(p.getInt("groupId"), uid(), p.getInt("tagId"));
    }

    @ActionKey("take_hp")
    public ITObject takeHp() throws Exception {
        ITObject p = getParams();
        // hp comes through getLong, so a value past the int range reaches the service whole.
        return GroupService.takeHp(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getLong("hp"));
    }

    @ActionKey("group_take_hp")
    public ITObject groupTakeHp() throws Exception {
        ITObject p = getParams();
        // Only group, caller and tagId are passed; unlike take_hp, no amount is read.
        GroupService.groupTakeHp(p.getInt("groupId"), uid(), p.getInt("tagId"));
        return null;
    }

    @ActionKey("take_bank_hp")
    public ITObject takeBankHp() throws Exception {
        ITObject p = getParams();
        return GroupService.takeBankHp(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getLong("hp"));
    }

    @ActionKey("save_bank_hp")
    public ITObject saveBankHp() throws Exception {
        ITObject p = getParams();
        return GroupService.saveBankHp(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getLong("hp"));
    }

    @ActionKey("del_member")
    public ITObject delMember() throws Exception {
        ITObject p = getParams();
        GroupService.delMember(p.getInt("groupId"), uid(), p.getInt("tagId"));
        return null;
    }

    @ActionKey("get_group_joins")
    public ITObject getGroupJoins() throws Exception {
        ITObject p = getParams();
        // Only groupId reaches the service; the caller's uid is not passed to this call.
        return list(GroupService.getGroupJoins(p.getInt("groupId")));
    }

    @ActionKey("get_person_hp_total")
    public ITObject getPersonHpTotal() throws Exception {
        ITObject p = getParams();
        return GroupService.getPersonHpTotal(p.getInt("groupId"), uid(), p.getInt("tagId"));
    }

    @ActionKey("get_members")
    public ITObject getMembers() throws Exception {
        ITObject p = getParams();
        return GroupService.getMembers(p.getInt("groupId"), uid(), p.getInt("limit"), p.getInt("num"));
    }

    @ActionKey("get_members_1")
    public ITObject getMembers_1() throws Exception {
        ITObject p = getParams();
        // tagId, online, type, limit and num are all ints, so reordering these arguments would
        // still compile but hand the service the wrong values.
        return GroupService.getMembers_1(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("online"), p.getInt("type"),
                p.getInt("limit"), p.getInt("num"));
    }

    @ActionKey("get_member_count")
    public ITObject getMemberCount() throws Exception {
        ITObject p = getParams();
        return GroupService.getMemberCount(p.getInt("groupId"), uid());
    }

    @ActionKey("find_member")
    public ITObject findMember() throws Exception {
        ITObject p = getParams();
        // queryId and tagName are both passed; the controller does not check that either is set.
        return GroupService.findMember(p.getInt("groupId"), uid(), p.getInt("queryId"), p.getString("tagName"));
    }

    @ActionKey("find_member1")
    public ITObject findMember1() throws Exception {
        ITObject p = getParams();
        return GroupService.findMember1(p.getInt("groupId"), uid());
    }

    @ActionKey("get_member_parents")
    public ITObject getMemberParents() throws Exception {
        ITObject p = getParams();
        // The session uid, not a request parameter, names the member whose parents are asked for.
        return list(GroupService.getMemberParents(p.getInt("groupId"), uid()));
    }

    @ActionKey("get_partners")
    public ITObject getPartners() throws Exception {
        ITObject p = getParams();
        // qid is its own request field, apart from tagId; limit and num are passed before it.
        return GroupService.getPartners(p.getInt("groupId"), uid(), p.getInt("limit"), p.getInt("num"), p.getInt("qid"));
    }

    @ActionKey("get_rewards")
    public ITObject getRewards() throws Exception {
        ITObject p = getParams();
        // An empty object is made here, filled by the service in place, then sent as the whole
        // answer, so anything the service adds appears at the top level.
        ITObject resData = TObject.newInstance();
        GroupService.getRewards(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("partnerLev"), resData);
        return resData;
    }

    @ActionKey("set_reward")
    public ITObject setReward() throws Exception {
        ITObject p = getParams();
        // all is read as a boolean and isSingle as an int. set_an_chou_reward and
        // set_xi_pai_reward below take the same eight arguments in the same order.
        return result(GroupService.setReward(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("partnerLev"), p.getInt("pid"),
                p.getInt("value"), p.getBoolean("all"), p.getInt("isSingle")));
    }

    @ActionKey("set_an_chou_reward")
    public ITObject setAnChouReward() throws Exception {
        ITObject p = getParams();
        return result(GroupService.setAnChouReward(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("partnerLev"), p.getInt("pid"),
                p.getInt("value"), p.getBoolean("all"), p.getInt("isSingle")));
    }

    @ActionKey("set_xi_pai_reward")
    public ITObject setXiPaiReward() throws Exception {
        ITObject p = getParams();
        return result(GroupService.setXiPaiReward(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("partnerLev"), p.getInt("pid"),
                p.getInt("value"), p.getBoolean("all"), p.getInt("isSingle")));
    }

    @ActionKey("top_group")
    public ITObject topGroup() throws Exception {
        ITObject p = getParams();
        return result(GroupService.topGroup(p.getInt("groupId"), uid(), p.getBoolean("top")));
    }

    @ActionKey("update_group_info")
    public ITObject updateGroupInfo() throws Exception {
        ITObject p = getParams();
        // The whole parameter object p goes to the service along with name, so every other field
        // the client sends is visible to it; the caller's uid is not passed.
        GroupService.updateGroupInfo(p.getInt("groupId"), p.getString("name"), p);
        return null;
    }

    @ActionKey("ban_member")
    public ITObject banMember() throws Exception {
        ITObject p = getParams();
        GroupService.banMember(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("optType"), p.getInt("ban"));
        return null;
    }

    @ActionKey("black_member")
    public ITObject blackMember() throws Exception {
        ITObject p = getParams();
        GroupService.blackMember(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("optType"), p.getInt("ban"),
                p.getInt("ban_rate"), p.getInt("ban_value"));
        return null;
    }

    @ActionKey("ban_play")
    public ITObject banPlay() throws Exception {
        ITObject p = getParams();
        // groupId, pid and ban are the only inputs; no uid is passed.
        GroupService.banPlay(p.getInt("groupId"), p.getInt("pid"), p.getInt("ban"));
        return null;
    }

    @ActionKey("mark_play")
    public ITObject markPlay() throws Exception {
        ITObject p = getParams();
        GroupService.markPlay(p.getInt("groupId"), p.getInt("pid"), p.getInt("mark"));
        return null;
    }

    @ActionKey("update_member_mgr")
    public ITObject updateMemberMgr() throws Exception {
        ITObject p = getParams();
        // Only groupId, tagId and opt are read; the service's object comes back unchanged.
        return GroupService.updateMemberMgr(p.getInt("groupId"), p.getInt("tagId"), p.getInt("opt"));
    }

    @ActionKey("add_play")
    public ITObject addPlay() throws Exception {
        ITObject p = getParams();
        // config and hpData are read as nested objects with getTObject, while deskId and hpOnOff
        // are ints.
        return GroupService.addPlay(p.getInt("groupId"), p.getInt("gameId"), p.getString("name"), p.getInt("deskId"),
                p.getTObject("config"), p.getTObject("hpData"), p.getInt("hpOnOff"));
    }

    @ActionKey("del_play")
    public ITObject delPlay() throws Exception {
        ITObject p = getParams();
        // The int answer is wrapped as result.
        return result(GroupService.delPlay(p.getInt("groupId"), p.getInt("pid")));
    }

    @ActionKey("update_play")
    public ITObject updatePlay() throws Exception {
        ITObject p = getParams();
        // Takes the same fields as add_play plus pid, which picks the play to change.
        return GroupService.updatePlay(p.getInt("groupId"), p.getInt("pid"), p.getInt("gameId"), p.getString("name"), p.getInt("deskId"),
                p.getTObject("config"), p.getTObject("hpData"), p.getInt("hpOnOff"));
    }

    @ActionKey("distribute_member")
    public ITObject distributeMember() throws Exception {
        ITObject p = getParams();
        // parId comes from the request, so the client names the partner the member goes under; no
        // caller uid is passed.
        GroupService.distributeMember(p.getInt("groupId"), p.getInt("parId"), p.getInt("tagId"));
        return null;
    }

    @ActionKey("get_partner_infos")
    public ITObject getPartnerInfos() throws Exception {
        ITObject p = getParams();
        // simpleAll is an int and diff a boolean; both pass straight through.
        return GroupService.getPartnerInfos(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("limit"), p.getInt("num"),
                p.getInt("simpleAll"), p.getBoolean("diff"));
    }

    @ActionKey("query_partner_infos")
    public ITObject queryPartnerInfos() throws Exception {
        ITObject p = getParams();
        return GroupService.queryPartnerInfos(p.getInt("groupId"), uid(), p.getInt("qid"), p.getString("tagName"));
    }

    /**
     * The key is matched as spelled, get_partner_memebers, so a client must send that exact name.
     */
    @ActionKey("get_partner_memebers")
    public ITObject getPartnerMemebers() throws Exception {
        ITObject p = getParams();
        return GroupService.getPartnerMemebers(p.getInt("groupId"), uid(), p.getInt("limit"), p.getInt("num"), p.getInt("qid"));
    }

    @ActionKey("set_mgr_permission")
    public ITObject setMgrPermission() throws Exception {
        ITObject p = getParams();
        // This action, get_ban_desk_list, set_ban_desk and move_partner read the target as tag,
        // not tagId.
        GroupService.setMgrPermission(p.getInt("groupId"), p.getInt("tag"), p.getInt("permission"));
        return null;
    }

    @ActionKey("get_ban_desk_list")
    public ITObject getBanDeskList() throws Exception {
        ITObject p = getParams();
        return list(GroupService.getBanDeskList(p.getInt("groupId"), uid(), p.getInt("tag")));
    }

    @ActionKey("set_ban_desk")
    public ITObject setBanDesk() throws Exception {
        ITObject p = getParams();
        // ban_list and del_list are read as arrays and both handed over in one call.
        GroupService.setBanDesk(p.getInt("groupId"), uid(), p.getInt("tag"), p.getTArray("ban_list"), p.getTArray("del_list"));
        return null;
    }

    @ActionKey("move_partner")
    public ITObject movePartner() throws Exception {
        ITObject p = getParams();
        return GroupService.movePartner(p.getInt("groupId"), uid(), p.getInt("tag"));
    }

    @ActionKey("get_mail_list")
    public ITObject getMailList() throws Exception {
        ITObject p = getParams();
        // limit and num page the mail, and the array comes back under list.
        return list(GroupService.getMailList(p.getInt("groupId"), uid(), p.getInt("limit"), p.getInt("num")));
    }

    @ActionKey("del_mail_all")
    public ITObject delMailAll() throws Exception {
        ITObject p = getParams();
        // The session uid is the only member named; only groupId is read from the request.
        GroupService.delMailAll(p.getInt("groupId"), uid());
        return null;
    }

    /**
     * The key is matched as spelled, set_partener_auto_score; the service's int is wrapped as
     * result.
     */
    @ActionKey("set_partener_auto_score")
    public ITObject setPartenerAutoScore() throws Exception {
        ITObject p = getParams();
        return result(GroupService.setPartenerAutoScore(p.getInt("groupId"), uid(), p.getInt("tagId"), p.getInt("score")));
    }

    @ActionKey("get_all_plays")
    public ITObject getAllPlays() throws Exception {
        ITObject p = getParams();
        ITObject resData = TObject.newInstance();
        GroupService.getAllPlays(p.getInt("groupId"), uid(), resData);
        return resData;
    }

    @ActionKey("set_ban_playid")
    public ITObject setBanPlayid() throws Exception {
        ITObject p = getParams();
        ITObject resData = TObject.newInstance();
        // resData is filled by the service as in get_rewards. Here the caller's uid is passed
        // after ban, unlike most calls, where it comes second.
        GroupService.setBanPlayid(p.getInt("groupId"), p.getInt("pid"), p.getInt("ban"), uid(), resData);
        return resData;
    }
}
