package com.solletor.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the last {@code capacity} pushed items. Not thread-safe: callers synchronise.
 */
public class RingBuffer<T> {

    private final int capacity;
    private final Deque<T> items = new ArrayDeque<>();

    public RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    /** Adds the newest item, dropping the oldest when full. */
    public void push(T item) {
        items.addFirst(item);
        while (items.size() > capacity) {
            items.removeLast();
        }
    }

    /** Pushes the items in iteration order. */
    public void addAll(Collection<? extends T> newItems) {
        newItems.forEach(this::push);
    }

    /** A copy of the items, newest first. */
    public List<T> list() {
        return new ArrayList<>(items);
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
        items.clear();
    }
}
