/*
 * Named counters for a plugin instance, where increment adds one. noop() returns a shared
 * singleton that ignores additions and reports zero and an empty snapshot; the plugin context uses
 * it when no statistics factory is given.
 */
package com.solletor.protocol.api.plugin;

import java.util.Map;

public interface ProtocolStatistics {
    default void increment(String name) {
        add(name, 1);
    }

    void add(String name, long amount);
    long value(String name);
    Map<String, Long> snapshot();

    static ProtocolStatistics noop() {
        return NoopStatistics.INSTANCE;
    }

    enum NoopStatistics implements ProtocolStatistics {
        INSTANCE;

        @Override public void add(String name, long amount) { }
        @Override public long value(String name) { return 0; }
        @Override public Map<String, Long> snapshot() { return Map.of(); }
    }
}
