/*
 * Hands out a counter set for each protocol and instance pair, creating it on first request and
 * returning the same object afterwards, so callers that share a pair add to the same totals.
 * Counts are kept in LongAdder values, which several threads can update without locking.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.plugin.ProtocolStatistics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import org.springframework.stereotype.Service;

@Service
public class ProtocolStatisticsService {

    /**
     * Entries are created lazily by computeIfAbsent and are never removed.
     */
    private final ConcurrentMap<Key, Counters> instances = new ConcurrentHashMap<>();

    public ProtocolStatistics statistics(String protocol, String instance) {
        return instances.computeIfAbsent(new Key(protocol, instance), key -> new Counters());
    }

    private record Key(String protocol, String instance) {
    }

    private static final class Counters implements ProtocolStatistics {
        private final ConcurrentMap<String, LongAdder> values = new ConcurrentHashMap<>();

        @Override
        public void add(String name, long amount) {
            // Null or blank names are rejected, which also keeps null keys out of the map that
            // snapshot copies.
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Counter name is required");
            }
            values.computeIfAbsent(name, key -> new LongAdder()).add(amount);
        }

        @Override
        public long value(String name) {
            LongAdder value = values.get(name);
            // A counter that was never added to reads as 0.
            return value == null ? 0L : value.sum();
        }

        @Override
        public Map<String, Long> snapshot() {
            // Each sum is read separately, so the copy is not a single atomic view when other
            // threads are still adding.
            Map<String, Long> snapshot = new TreeMap<>();
            values.forEach((key, value) -> snapshot.put(key, value.sum()));
            return Map.copyOf(snapshot);
        }
    }
}
