// Stand-in for the com.taurus web framework (not available): an error with a result code that the
// web host sends back to the client as "$r".
package com.taurus.web;

public class WebException extends Exception {
    private final int code;

    public WebException(int code) {
        super("code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
