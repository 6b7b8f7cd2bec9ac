// Stand-in for the com.taurus framework (not available): the ITArray implementation.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {
    private final List<Object> list = new ArrayList<>();

    public TArray() {
    }

    public static ITArray newInstance() {
        return new TArray();
    }

    /** Parses a JSON array; throws on anything else. */
    public static ITArray newFromJsonData(String json) {
        return Codec.arrayFromJson(json);
    }

    void add(Object value) {
        list.add(value);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object get(int index) {
        return list.get(index);
    }

    @Override
    public Integer getInt(int index) {
        Number n = (Number) list.get(index);
        return n == null ? null : n.intValue();
    }

    @Override
    public ITObject getTObject(int index) {
        return (ITObject) list.get(index);
    }

    @Override
    public void addInt(int value) {
        list.add(value);
    }

    @Override
    public void addString(String value) {
        list.add(value);
    }

    @Override
    public void addTObject(ITObject value) {
        list.add(value);
    }

    @Override
    public void del(int index) {
        list.remove(index);
    }

    @Override
    public String toJson() {
        return Codec.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
