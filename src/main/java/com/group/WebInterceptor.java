package com.group;

import com.data.cache.AccountCache;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.web.Controller;
import com.taurus.web.Interceptor;
import com.taurus.web.WebException;

/**
 * Runs before every action: refuses a client older than web_config/force_ver and a request whose
 * session is not a live session hash; otherwise hands the session's uid to the action as "uid".
 */
public class WebInterceptor implements Interceptor {

    /** The client's version ($v) is below web_config/force_ver. */
    public static final int CODE_OLD_VERSION = 426;
    /** The session ($s) is not a live session. */
    public static final int CODE_BAD_SESSION = 401;

    private final MainServer server = new MainServer();

    @Override
    public void intercept(Controller controller, String action) throws Exception {
        if (controller.getVersion() < server.readVersion()) {
            throw new WebException(CODE_OLD_VERSION);
        }
        String session = controller.getSession();
        String id = StringUtil.isEmpty(session) ? null : Redis.use("group1_db0").hget(session, "id");
        if (StringUtil.isEmpty(id) || !session.equals(AccountCache.genKey(Integer.parseInt(id)))) {
            throw new WebException(CODE_BAD_SESSION);
        }
        controller.setAttr("uid", Integer.parseInt(id));
    }
}
