// Stand-in for the com.taurus framework (not available): a callback with one argument.
package com.taurus.core.util;

public interface ICallback<T> {
    void action(T value);
}
