// Stand-in for the com.taurus framework (not available): an array of values and objects, written as JSON.
package com.taurus.core.entity;

public interface ITArray {
    int size();

    /** The stored value as it is. */
    Object get(int index);

    Integer getInt(int index);

    ITObject getTObject(int index);

    void addInt(int value);

    void addString(String value);

    void addTObject(ITObject value);

    void del(int index);

    String toJson();
}
