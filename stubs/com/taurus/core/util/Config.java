// Stand-in for the com.taurus framework (not available): the settings, read from taurus.properties on the
// classpath; a JVM system property of the same name overrides an entry.
package com.taurus.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Config {
    private static final String FILE = "taurus.properties";
    private static Properties props;

    private Config() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + FILE, e);
            }
            props = p;
        }
        return props;
    }

    /** The setting, or null when it is not set. */
    public static String get(String key) {
        String v = System.getProperty(key);
        return v != null ? v : props().getProperty(key);
    }
}
