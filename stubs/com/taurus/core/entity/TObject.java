// Stand-in for the com.taurus framework (not available): the ITObject implementation (insertion-ordered).
package com.taurus.core.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TObject implements ITObject {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public TObject() {
    }

    public static ITObject newInstance() {
        return new TObject();
    }

    /** Parses a JSON object; throws on anything else. */
    public static ITObject newFromJsonData(String json) {
        return Codec.objectFromJson(json);
    }

    /** Reads the form written by toBinary; throws on anything else. */
    public static ITObject newFromBinaryData(byte[] data) {
        return Codec.objectFromBinary(data);
    }

    void set(String key, Object value) {
        map.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        map.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        map.put(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        map.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void putUtfString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        map.put(key, value);
    }

    @Override
    public void putTArray(String key, ITArray value) {
        map.put(key, value);
    }

    @Override
    public Integer getInt(String key) {
        Number n = (Number) map.get(key);
        return n == null ? null : n.intValue();
    }

    @Override
    public long getLong(String key) {
        return ((Number) map.get(key)).longValue();
    }

    @Override
    public Double getDouble(String key) {
        Number n = (Number) map.get(key);
        return n == null ? null : n.doubleValue();
    }

    @Override
    public byte getByte(String key) {
        return ((Number) map.get(key)).byteValue();
    }

    @Override
    public boolean getBoolean(String key) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return (Boolean) v;
    }

    @Override
    public String getString(String key) {
        return (String) map.get(key);
    }

    @Override
    public String getUtfString(String key) {
        return (String) map.get(key);
    }

    @Override
    public ITObject getTObject(String key) {
        return (ITObject) map.get(key);
    }

    @Override
    public ITArray getTArray(String key) {
        return (ITArray) map.get(key);
    }

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(map.keySet());
    }

    @Override
    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public boolean isNull(String key) {
        return map.get(key) == null;
    }

    @Override
    public void del(String key) {
        map.remove(key);
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public String toJson() {
        return Codec.toJson(this);
    }

    @Override
    public byte[] toBinary() {
        return Codec.toBinary(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
