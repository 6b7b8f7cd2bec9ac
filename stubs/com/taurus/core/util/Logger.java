// Stand-in for the com.taurus framework (not available): a plain logger that prints to stderr.
// debug lines are printed only when the system property taurus.debug is true.
package com.taurus.core.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void info(String msg) {
        print("INFO", msg, null);
    }

    public void warn(String msg) {
        print("WARN", msg, null);
    }

    public void debug(String msg) {
        if (Boolean.getBoolean("taurus.debug")) {
            print("DEBUG", msg, null);
        }
    }

    public void error(String msg) {
        print("ERROR", msg, null);
    }

    public void error(Throwable e) {
        print("ERROR", String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        print("ERROR", msg, e);
    }

    private void print(String level, String msg, Throwable e) {
        synchronized (System.err) {
            System.err.println(LocalDateTime.now().format(TIME) + " " + level + " [" + name + "] " + msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
