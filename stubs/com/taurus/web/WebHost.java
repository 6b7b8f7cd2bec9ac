// Stand-in for the com.taurus web host (not available): loads the extension named by the setting "extension",
// calls configRoute then onStart, and serves its routes over HTTP with the JDK HttpServer on "http.port".
// Request: POST /<route>/<action> (the longest registered route prefix wins), body = zlib of a binary TObject
// {$s session, $v version, $p params}. Reply: HTTP 200, body = zlib of a binary TObject {$r code, $p result};
// $r is 0, the WebException's code, 404 for an unknown route or action, or 1 for any other error.
package com.taurus.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.core.util.Config;
import com.taurus.core.util.Logger;
import com.taurus.core.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebHost {
    private static final Logger log = Logger.getLogger(WebHost.class);

    private final Extension extension;
    private final Interceptor interceptor;
    /** route -> (action -> method) */
    private final Map<String, Map<String, Method>> actions = new HashMap<>();
    private final Map<String, Class<? extends Controller>> controllers = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(32);
    private boolean stopped;

    private WebHost(int port) throws Exception {
        extension = (Extension) Class.forName(Config.get("extension")).getDeclaredConstructor().newInstance();
        Routes routes = new Routes();
        extension.configRoute(routes);
        interceptor = routes.getInterceptor();
        for (Map.Entry<String, Class<? extends Controller>> e : routes.getRoutes().entrySet()) {
            Map<String, Method> map = new HashMap<>();
            for (Method m : e.getValue().getMethods()) {
                ActionKey key = m.getAnnotation(ActionKey.class);
                if (key != null && m.getParameterCount() == 0) {
                    map.put(key.value(), m);
                }
            }
            actions.put(trim(e.getKey()), map);
            controllers.put(trim(e.getKey()), e.getValue());
        }
        extension.onStart();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a host on the port (0 = a free one) with the extension and settings of taurus.properties. */
    public static WebHost start(int port) throws Exception {
        return new WebHost(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
        extension.onStop();
    }

    public static void main(String[] args) throws Exception {
        WebHost host = start(Integer.parseInt(Config.get("http.port")));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        log.info("serving " + Config.get("extension") + " on port " + host.getPort());
    }

    private static String trim(String path) {
        int b = 0;
        int e = path.length();
        while (b < e && path.charAt(b) == '/') {
            b++;
        }
        while (e > b && path.charAt(e - 1) == '/') {
            e--;
        }
        return path.substring(b, e);
    }

    private void handle(HttpExchange ex) throws IOException {
        ITObject reply = TObject.newInstance();
        ITObject result = null;
        int code;
        try {
            code = dispatch(trim(ex.getRequestURI().getPath()), ex.getRequestBody().readAllBytes(), reply);
            result = reply.getTObject("$p");
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            }
            if (t instanceof WebException) {
                code = ((WebException) t).getCode();
            } else {
                code = 1;
                log.error("error in " + ex.getRequestURI().getPath(), t);
            }
        }
        reply.putInt("$r", code);
        reply.putTObject("$p", result != null ? result : TObject.newInstance());
        byte[] body = Utils.compress(reply.toBinary());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the action of the path; its result goes into reply's $p. Returns the code. */
    private int dispatch(String path, byte[] body, ITObject reply) throws Exception {
        String route = null;
        for (String r : actions.keySet()) {
            if (path.startsWith(r + "/") && (route == null || r.length() > route.length())) {
                route = r;
            }
        }
        if (route == null) {
            return 404;
        }
        String action = path.substring(route.length() + 1);
        Method method = actions.get(route).get(action);
        if (method == null) {
            return 404;
        }
        byte[] data = Utils.uncompress(new ByteArrayInputStream(body));
        if (data == null) {
            throw new IOException("request body is not compressed data");
        }
        ITObject req = TObject.newFromBinaryData(data);
        Integer version = req.getInt("$v");
        ITObject params = req.getTObject("$p");
        Controller ctrl = controllers.get(route).getDeclaredConstructor().newInstance();
        ctrl.setRequest(req.getString("$s"), version != null ? version : 0,
                params != null ? params : TObject.newInstance());
        if (interceptor != null) {
            interceptor.intercept(ctrl, action);
        }
        reply.putTObject("$p", (ITObject) method.invoke(ctrl));
        return 0;
    }
}
