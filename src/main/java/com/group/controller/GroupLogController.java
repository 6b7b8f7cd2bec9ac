package com.group.controller;

import com.group.service.GroupService;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.web.ActionKey;
import com.taurus.web.Controller;

/**
 * Route "group/log": the caller's kick log. The caller's uid comes from the session
 * (WebInterceptor); the array is sent as {"list": [...]}.
 */
public class GroupLogController extends Controller {

    @ActionKey("get_kick_log")
    public ITObject getKickLog() throws Exception {
        ITObject p = getParams();
        ITObject resData = TObject.newInstance();
        resData.putTArray("list", GroupService.getKickLog(p.getInt("groupId"), getAttr("uid"), p.getInt("limit"), p.getInt("num")));
        return resData;
    }
}
