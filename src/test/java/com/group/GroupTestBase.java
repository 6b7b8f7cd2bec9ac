package com.group;

import com.data.cache.AccountCache;
import com.group.job.UpdateRobotRoomJob;
import com.group.service.MessageResponse;
import com.group.service.NetManager;
import com.group.service.TaurusClient;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.web.WebHost;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Starts the group server once per test run (the web host stand-in loading MainServer on a free
 * port, on the Redis and MariaDB that scripts/services.sh started) and calls it with TaurusClient
 * over HTTP, as a client does. Nothing is emptied: each run takes ids of its own at random, so runs
 * and earlier data don't meet. Don't change shared settings (web_config) in a test: lower the
 * client's NetManager.VERSION instead.
 */
public abstract class GroupTestBase {
    protected static WebHost host;
    private static final AtomicInteger ids = new AtomicInteger(1_000_000 + new Random().nextInt(100_000) * 1000);

    /** What the server answered: $r, and $p when $r is 0. */
    public record Reply(int code, ITObject p) {
    }

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (host != null) {
            return;
        }
        // what the web front end keeps: the oldest client version still allowed
        Redis.use("group1_db1").hset("web_config", "force_ver", "1");
        host = WebHost.start(0);
    }

    /** A logged-in player, as the login server leaves one: an account row and a session hash. */
    protected static int newUser(String nick) throws Exception {
        int uid = ids.incrementAndGet();
        ITObject row = TObject.newInstance();
        row.putInt("id", uid);
        row.putUtfString("acc", "" + uid);
        row.putUtfString("nick", nick);
        row.putUtfString("portrait", "");
        row.putInt("sex", 1);
        DataBase.use().insert("account", row);
        String session = AccountCache.genKey(uid);
        Redis.use("group1_db0").hset(session, "id", "" + uid);
        Redis.use("group1_db0").hset(session, "nick", nick);
        Redis.use("group1_db0").hset(session, "portrait", "");
        Redis.use("group1_db0").hset(session, "invitation", "1");
        return uid;
    }

    protected static Reply call(int uid, String cmd, ITObject params) throws Exception {
        return call(AccountCache.genKey(uid), cmd, params);
    }

    /** Sends cmd (e.g. "group/get_groups") with the session and waits for the callback. */
    protected static Reply call(String session, String cmd, ITObject params) throws Exception {
        TaurusClient client = new TaurusClient("http://127.0.0.1:" + host.getPort() + "/", "group",
                TaurusClient.ConnectionProtocol.Web);
        client.setSession(session);
        MessageResponse[] box = new MessageResponse[1];
        client.send(cmd, params, new ICallback<MessageResponse>() {
            @Override
            public void action(MessageResponse response) {
                box[0] = response;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (box[0] == null && System.currentTimeMillis() < end) {
            NetManager.processEvents();
            Thread.sleep(5);
        }
        client.killConnection();
        if (box[0] == null) {
            throw new AssertionError("no reply to " + cmd);
        }
        return new Reply(box[0].returnCode, box[0].returnCode == 0 ? box[0].messageData.param : null);
    }

    /** Builds params from name/value pairs. */
    protected static ITObject params(Object... kv) {
        ITObject p = TObject.newInstance();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer) {
                p.putInt(k, (Integer) v);
            } else if (v instanceof Long) {
                p.putLong(k, (Long) v);
            } else if (v instanceof Boolean) {
                p.putBoolean(k, (Boolean) v);
            } else if (v instanceof ITObject) {
                p.putTObject(k, (ITObject) v);
            } else {
                p.putString(k, (String) v);
            }
        }
        return p;
    }

    /** Calls cmd and fails unless it answers 0; returns $p. */
    protected static ITObject ok(int uid, String cmd, Object... kv) throws Exception {
        Reply r = call(uid, cmd, params(kv));
        if (r.code() != 0) {
            throw new AssertionError(cmd + " answered " + r.code());
        }
        return r.p();
    }

    /** A new group of owner, its id taken from free_group as the id service leaves them. */
    protected static int newGroup(int owner) throws Exception {
        int gid = 100000 + ids.incrementAndGet();
        Redis.use("group1_db1").lpush("free_group", "" + gid);
        ITObject info = ok(owner, "group/create_group", "name", "g" + gid, "type", 1, "pay_type", 1, "num", 0);
        return info.getInt("id");
    }

    /** Adds uid to the group through the owner, as the owner's add_member does. */
    protected static void addMember(int owner, int gid, int uid) throws Exception {
        ITObject p = ok(owner, "group/add_member", "groupId", gid, "tagId", uid);
        if (p.getInt("result") != 0) {
            throw new AssertionError("add_member gave " + p.getInt("result"));
        }
    }

    protected interface Act {
        void run() throws Exception;
    }

    /** The events of group gid published on mgr_group while act runs. */
    protected static List<ITObject> events(int gid, Act act) throws Exception {
        List<ITObject> got = new CopyOnWriteArrayList<>();
        String end = "end" + gid;
        JedisPubSub sub = new JedisPubSub() {
            public void onMessage(String ch, String msg) {
                if (msg.equals(end)) {
                    unsubscribe();
                } else {
                    try {
                        ITObject o = TObject.newFromJsonData(msg);
                        if (o.getInt("gid") == gid) {
                            got.add(o);
                        }
                    } catch (RuntimeException e) {
                    }
                }
            }
        };
        Thread t = new Thread(() -> {
            try (Jedis j = Redis.use("group1_db11").getJedis()) {
                j.subscribe(sub, UpdateRobotRoomJob.CHANNEL_NAME);
            }
        });
        t.start();
        while (!sub.isSubscribed()) {
            Thread.sleep(5);
        }
        try {
            act.run();
        } finally {
            Redis.use("group1_db11").publish(UpdateRobotRoomJob.CHANNEL_NAME, end);
            t.join(5000);
        }
        return got;
    }

    /** Calls cmd and returns $r. */
    protected static int code(int uid, String cmd, Object... kv) throws Exception {
        return call(uid, cmd, params(kv)).code();
    }
}
