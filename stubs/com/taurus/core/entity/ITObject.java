// Stand-in for the com.taurus framework (not available): an ordered key/value object, written as JSON or as a
// compact binary form. Getters convert any stored number to the type asked for.
package com.taurus.core.entity;

import java.util.Set;

public interface ITObject {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putByte(String key, byte value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putUtfString(String key, String value);

    void putTObject(String key, ITObject value);

    void putTArray(String key, ITArray value);

    /** null when absent. */
    Integer getInt(String key);

    long getLong(String key);

    /** null when absent. */
    Double getDouble(String key);

    byte getByte(String key);

    boolean getBoolean(String key);

    String getString(String key);

    String getUtfString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    /** The stored value as it is (Integer, Long, Double, Byte, Boolean, String, ITObject, ITArray or null). */
    Object get(String key);

    Set<String> getKeys();

    boolean containsKey(String key);

    /** True when the key is absent or holds null. */
    boolean isNull(String key);

    void del(String key);

    void remove(String key);

    String toJson();

    byte[] toBinary();
}
