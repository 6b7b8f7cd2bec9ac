// Stand-in for the com.taurus framework (not available): receives the events of one type.
package com.taurus.core.events;

public interface IEventListener {
    void handleEvent(Event evt);
}
