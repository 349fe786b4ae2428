/*
 * Keeps a set of weakly held objects as the keys of a WeakHashMap; the Boolean value carries no
 * meaning.
 */
package com.ss.union.gamecommon.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds its entries weakly. iterator() walks a copy, so entries may be added or removed while
 * iterating.
 */
public class WeakContainer<T> implements Iterable<T> {

    /**
     * Keys compare by equals, so equal objects are stored once. Entries disappear after garbage
     * collection, so isEmpty can become true without any remove call.
     */
    private final Map<T, Boolean> mMap = new WeakHashMap<T, Boolean>();

    public void add(T t) {
        if (t == null) {
            return;
        }
        mMap.put(t, Boolean.TRUE);
    }

    public void remove(T t) {
        if (t == null) {
            return;
        }
        mMap.remove(t);
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public void clear() {
        mMap.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // Removing through this iterator changes only the copy, not the container.
        return new ArrayList<T>(mMap.keySet()).iterator();
    }
}
