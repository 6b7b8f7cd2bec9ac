// Stand-in for the com.taurus web framework (not available): base class of the controllers. The web host
// makes one instance per request, fills in the request and calls the interceptor, then the action: a public
// method marked @ActionKey that takes no argument and returns the reply's "$p" (an ITObject, or null).
package com.taurus.web;

import com.taurus.core.entity.ITObject;

import java.util.HashMap;
import java.util.Map;

public abstract class Controller {
    private String session;
    private int version;
    private ITObject params;
    private final Map<String, Object> attrs = new HashMap<>();

    public void setRequest(String session, int version, ITObject params) {
        this.session = session;
        this.version = version;
        this.params = params;
    }

    /** "$s" of the request. */
    public String getSession() {
        return session;
    }

    /** "$v" of the request. */
    public int getVersion() {
        return version;
    }

    /** "$p" of the request. */
    public ITObject getParams() {
        return params;
    }

    public void setAttr(String key, Object value) {
        attrs.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttr(String key) {
        return (T) attrs.get(key);
    }
}
