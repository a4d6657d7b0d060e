package com.example.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Fabric-style event holder: listeners are kept in registration order, and the loader glue
 * ({@link NeoPlatform}) walks them.
 */
public final class Event<T> {

    /** Copy-on-write so a listener registered while the list is walked is not seen by that walk. */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public Event() {
    }

    public void register(T listener) {
        // Duplicates are kept: the same listener registered twice runs twice on every walk.
        listeners.add(listener);
    }

    /** The listeners in registration order. */
    public List<T> listeners() {
        // Returns the live list, not a copy, so adding to it registers a listener.
        return listeners;
    }
}
