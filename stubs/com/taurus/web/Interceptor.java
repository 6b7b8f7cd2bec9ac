// Stand-in for the com.taurus web framework (not available): runs before every action; throwing a
// WebException refuses the request with that code.
package com.taurus.web;

public interface Interceptor {
    void intercept(Controller controller, String action) throws Exception;
}
