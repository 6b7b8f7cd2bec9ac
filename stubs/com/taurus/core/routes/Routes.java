// Stand-in for the com.taurus framework (not available): the routes an extension registers.
package com.taurus.core.routes;

import com.taurus.web.Controller;
import com.taurus.web.Interceptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class Routes {
    private final Map<String, Class<? extends Controller>> routes = new LinkedHashMap<>();
    private Interceptor interceptor;

    public void add(String path, Class<? extends Controller> controller) {
        routes.put(path, controller);
    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    public Map<String, Class<? extends Controller>> getRoutes() {
        return routes;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }
}
