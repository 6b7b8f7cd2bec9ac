// Stand-in for the com.taurus framework (not available): calls the listeners registered for an event's type.
package com.taurus.core.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeEventListener(String type, IEventListener listener) {
        List<IEventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void removeAllListener() {
        listeners.clear();
    }

    public void dispatchEvent(Event evt) {
        List<IEventListener> list = listeners.get(evt.getType());
        if (list != null) {
            for (IEventListener l : list) {
                l.handleEvent(evt);
            }
        }
    }
}
