/*
 * Checks TaurusClient over HTTP, first against the running group host and then against a port with
 * no listener and a small local HttpServer. Every request goes through await, which registers a
 * callback and then pumps NetManager.processEvents on the test thread until a response arrives.
 * The code helper builds a throwaway client for each URL, keeps only the returnCode and closes the
 * connection.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.service.MessageResponse;
import com.group.service.NetManager;
import com.group.service.TaurusClient;
import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class HttpClientTest extends GroupTestBase {

    /** send and sendText reach the server; the callback, on the pumping thread, gets $r and $p (text as JSON). */
    @Test
    void sendAndSendTextReachTheServer() throws Exception {
        int uid = newUser("http");
        int peer = newUser("peer");
        // An entry built from uid is pushed onto free_group before create_group runs below. The
        // new group's id is taken from the reply, not from this value.
        Redis.use("group1_db1").lpush("free_group", "" + (700000 + uid));
        TaurusClient c = new TaurusClient("http://127.0.0.1:" + host.getPort() + "/", "group",
                TaurusClient.ConnectionProtocol.Web);
        // The session is the caller's account key, so both requests below are made as uid.
        c.setSession(AccountCache.genKey(uid));
        MessageResponse info = await(r -> c.send("group/get_player_info", params("uid", peer), r));
        assertEquals(0, info.returnCode);
        assertEquals("peer", info.messageData.param.getString("nick"));
        assertEquals(peer, info.messageData.param.getInt("uid"));
        MessageResponse made = await(r -> c.sendText("group/create_group",
                "{\"name\":\"txt\",\"type\":1,\"pay_type\":1,\"num\":0}", r));
        assertEquals(0, made.returnCode);
        // sendText replies arrive as a JSON string in textParam, so the reply is parsed before
        // fields are read. Its id then locates the group hash, proving the name was stored in
        // Redis.
        ITObject json = TObject.newFromJsonData(made.messageData.textParam);
        assertEquals("txt", json.getString("name"));
        assertEquals("txt", Redis.use("group1_db11").hget(GroupCache.genKey(json.getInt("id")), "name"));
        // An unknown route still completes the callback, with returnCode 404 rather than an
        // exception.
        assertEquals(404, await(r -> c.send("group/no_such", params(), r)).returnCode);
        c.killConnection();
    }

    /** Codes: 101 when nothing listens, 500 when the server answers 404 or an uncompressed body. */
    @Test
    void deadOrWrongServerGives101Or500() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port, and closing the socket at once leaves that
        // port with no listener for the 101 case.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertEquals(101, code("http://127.0.0.1:" + port + "/"));
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            byte[] b = TObject.newInstance().toBinary();
            boolean raw = x.getRequestURI().getPath().startsWith("/raw/");
            // A length of -1 sends headers with no body, so /404/ gets an empty 404 while /raw/
            // gets a 200 whose body is the plain binary TObject.
            x.sendResponseHeaders(raw ? 200 : 404, raw ? b.length : -1);
            if (raw) {
                x.getResponseBody().write(b);
            }
            x.close();
        });
        web.start();
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            assertEquals(500, code(base + "/404/"));
            assertEquals(500, code(base + "/raw/"));
        } finally {
            // stop(0) shuts the server without waiting, and the finally keeps it from outliving a
            // failed assertion.
            web.stop(0);
        }
    }

    /**
     * No session is set here, so the returned code reflects only how the transport to url behaves.
     */
    private static int code(String url) throws Exception {
        TaurusClient c = new TaurusClient(url, "group", TaurusClient.ConnectionProtocol.Web);
        int code = await(r -> c.send("group/get_player_info", params("uid", 1), r)).returnCode;
        c.killConnection();
        return code;
    }

    private static MessageResponse await(Consumer<ICallback<MessageResponse>> send) throws Exception {
        // One-element arrays let the lambda write back the response and the thread it ran on,
        // since captured locals must be effectively final.
        MessageResponse[] box = new MessageResponse[1];
        Thread[] on = new Thread[1];
        send.accept(r -> {
            box[0] = r;
            on[0] = Thread.currentThread();
        });
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20000 ms, calling processEvents and then sleeping 5 ms. The loop ends as
        // soon as the callback has stored a response.
        while (box[0] == null && System.currentTimeMillis() < end) {
            NetManager.processEvents();
            Thread.sleep(5);
        }
        assertNotNull(box[0], "no callback");
        // Proves the callback ran inside processEvents on the test thread, not on some other
        // thread.
        assertSame(Thread.currentThread(), on[0]);
        return box[0];
    }
}
