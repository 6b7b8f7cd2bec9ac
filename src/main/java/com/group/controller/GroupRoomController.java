package com.group.controller;

import com.group.service.GroupService;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.web.ActionKey;
import com.taurus.web.Controller;

/**
 * Route "group/room": entering a group (the host of a live group server) and the robot plays.
 * The caller's uid comes from the session (WebInterceptor).
 */
public class GroupRoomController extends Controller {

    private int uid() {
        return getAttr("uid");
    }

    @ActionKey("enter_group")
    public ITObject enterGroup() throws Exception {
        return GroupService.enterGroup(getParams().getInt("groupId"), uid());
    }

    @ActionKey("get_robot_plays")
    public ITObject getRobotPlays() throws Exception {
        ITObject resData = TObject.newInstance();
        GroupService.getRobotPlays(getParams().getInt("groupId"), uid(), resData);
        return resData;
    }

    @ActionKey("set_panter_robot_playid")
    public ITObject setPanterRobotPlayid() throws Exception {
        ITObject p = getParams();
        ITObject resData = TObject.newInstance();
        GroupService.setPanterRobotPlayid(p.getInt("groupId"), p.getInt("pid"), p.getInt("ban"), uid(), resData);
        return resData;
    }
}
