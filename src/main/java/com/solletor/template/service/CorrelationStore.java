/*
 * Keeps string values per list name and key in nested concurrent maps, and sends every key and
 * value of at least minCachedLength characters through a reference-counted pool so equal long
 * strings share one instance. put adds one pool reference per stored key and value, while poll,
 * both clear methods and the expiry sweep release them. This keeps a pooled string's count in line
 * with the map slots holding it. A daemon task runs cleanupPool every 5 seconds, comparing each
 * record's last put or read time with the retention.
 */
package com.solletor.template.service;

import com.solletor.config.CorrelationStoreProperties;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Thread-safe store for correlation data.
 * <p>
 * Data is grouped into "lists" (namespaces/groups),
 * each list is a separate Map of key to value.
 * Keys and values in the inner maps are obtained from a string pool and
 * may be shared between lists and threads if string lengths >= minCachedLength.
 * Each record has a retention time: when retention time expires, the record is removed.
 * Access to a record marks it as active: so it will not be removed until retention period
 * will expire again.
 */
@Slf4j
@Service
public class CorrelationStore {

    /**
     * List name to key to record; an inner map is created on the first put to its list.
     */
    private final Map<String, Map<String, StringWithRetention>> lists = new ConcurrentHashMap<>();
    /**
     * Pooled string to its reference count; strings shorter than minCachedLength never enter.
     */
    private final Map<String, PooledString> stringPool = new ConcurrentHashMap<>();
    private final int minCachedLength;
    /**
     * A daemon thread, so a pending sweep does not keep the JVM from exiting.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().factory());

    /**
     * Milliseconds, used both for record expiry and for sweeping unreferenced pool entries.
     */
    private long stringRetentionMillis;

    public CorrelationStore(CorrelationStoreProperties props) {
        minCachedLength = props.getMinCachedLength();
        // The long literal makes the product a long.
        stringRetentionMillis = props.getCacheRetentionSec() * 1000L;
        log.info("Correlation store retention " + stringRetentionMillis + " ms");

        // schedule background cleanup of expired records and unused pooled strings
        cleanupExecutor.scheduleAtFixedRate(this::cleanupPool, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Always returns an empty string; a blank or null list stores nothing, and a null key or value
     * is stored as an empty string.
     */
    public String put(String list, String key, String value) {
        if (list == null || list.isBlank()) return "";
        if (key == null) key = "";
        if (value == null) value = "";
        // Each deduplicate call adds one pool reference to the string it returns.
        String poolKey = deduplicate(key);
        String poolValue = deduplicate(value);
        StringWithRetention previous = lists.computeIfAbsent(list, n -> new ConcurrentHashMap<>())
                .put(poolKey, new StringWithRetention(poolValue));
        if (previous != null) {
            // the map keeps its existing key, so drop the extra key reference and the replaced value
            release(poolKey);
            release(previous.getValue());
        }
        return "";
    }

    /**
     * Reading refreshes the record's timestamp, postponing its expiry; an absent list or key gives
     * an empty string.
     */
    public String get(String list, String key) {
        if (list == null || list.isBlank()) return "";
        if (key == null) key = "";
        var map = lists.get(list);
        if (map == null) return "";
        var stored  = map.get(key);
        return (stored != null) ? stored.get() : "";
    }

    /**
     * A blank stored value such as "  " counts as missing, so the default is stored and returned.
     */
    public String get(String list, String key, String defaultValue) {
        var stored = get(list, key);
        if (stored == null || stored.isBlank()) {
            put(list, key, defaultValue);
            return defaultValue;
        }
        return stored;
    }

    /**
     * Removes the record and releases the references held by its key and value before returning
     * the value.
     */
    public String poll(String list, String key) {
        if (list == null || list.isBlank()) return "";
        if (key == null) key = "";
        var map = lists.get(list);
        if (map == null) return "";
        var stored  = map.remove(key);
        if (stored != null) {
            var value = stored.get();
            release(key);
            release(value);
            return value;
        } else {
            return "";
        }
    }

    public void clear() {
        lists.forEach((list, map) -> map.forEach((k, v) -> {
            release(k);
            if (v != null) release(v.getValue());
        }));
        lists.clear();
    }

    /** Clear a single list without touching others. */
    public void clear(String list) {
        if (list == null) return;
        // The list is detached before its entries are released.
        var map = lists.remove(list);
        if (map == null) return;
        map.forEach((k, v) -> {
            release(k);
            if (v != null) release(v.getValue());
        });
    }

    private void cleanupPool() {
        try {
            long now = System.currentTimeMillis();

            // computeIfPresent expires each record atomically per key; returning null removes it
            // after its references are released.
            lists.values().forEach(m -> m.keySet().forEach(key -> m.computeIfPresent(key, (k, val) -> {
                if (val != null && (now - val.timestamp) > stringRetentionMillis) {
                    release(k);
                    release(val.getValue());
                    return null;
                }
                return val;
            })));

            // Drops pool entries with no references left whose last retain is older than the
            // retention.
            stringPool.entrySet().removeIf(entry -> {
                PooledString ps = entry.getValue();
                return ps.refCount.get() <= 0 && (now - ps.lastAccessTime) > stringRetentionMillis;
            });
        } catch (Exception e) {
            log.error("Error during correlation store cleanup: {}", e.getMessage());
        }
    }

    /**
     * Zero or less returns full values; otherwise each value is cut to trimSize characters plus
     * "..." and, if at least minCachedLength long, tagged with pool membership. For example,
     * trimSize 5 turns "abcdefgh" into "abcde...".
     */
    public Map<String, Map<String, String>> snapshot(int trimSize) {
        if (trimSize <= 0) {
            Map<String, Map<String, String>> copy = new ConcurrentHashMap<>();
            lists.forEach((n, m) -> {
                copy.put(n, new ConcurrentHashMap<>(
                        m.entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue() != null ? e.getValue().getValue() : ""
                        ))
                ));
            });
            return copy;
        }
        return lists.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().entrySet().stream()
                                .collect(Collectors.toMap(
                                        Map.Entry::getKey,
                                        pair -> {
                                            StringWithRetention val = pair.getValue();
                                            if (val == null) return "";
                                            String s = val.getValue();
                                            return (s.length() > trimSize ? s.substring(0, trimSize) + "..." : s)
                                                    + (s.length() < minCachedLength
                                                        ? ""
                                                        : " [string pool: " + stringPool.containsKey(s) + "]");
                                        }
                                ))
                ));
    }

    public StoreStats stats() {
        int pairs = lists.values().stream().mapToInt(Map::size).sum();
        return new StoreStats(lists.size(), pairs, stringPool.size());
    }

    /**
     * Returns the pooled instance equal to s with one more reference, or pools s itself with one;
     * putIfAbsent settles two threads pooling the same string at once.
     */
    private String deduplicate(String s) {
        if (s == null || s.length() < minCachedLength) return s;
        PooledString existing = stringPool.get(s);
        if (existing != null) return existing.retain();

        PooledString pooled = stringPool.putIfAbsent(s, new PooledString(s));
        return pooled == null ? s : pooled.retain();
    }

    /**
     * Removes the entry once the count reaches zero.
     */
    private void release(String s) {
        if (s == null || s.length() < minCachedLength) return;
        PooledString ps = stringPool.get(s);
        if (ps != null) {
            int refs = ps.refCount.decrementAndGet();
            if (refs <= 0) stringPool.remove(s);
        }
    }

    @PreDestroy
    public void shutdown() {
        cleanupExecutor.shutdownNow();
    }

    /**
     * A value plus the time it was last put or read; equality and hash use the value only.
     */
    private static class StringWithRetention {
        private final String value;
        private long timestamp;
        private StringWithRetention(String v) {
            value = v;
            timestamp = System.currentTimeMillis();
        }
        private String get() {
            timestamp = System.currentTimeMillis();
            return value;
        }
        private String getValue() {
            return value;
        }
        @Override
        public int hashCode() {
            return value.hashCode();
        }
        @Override
        public boolean equals(Object other) {
            if (value == other) return true;
            if (other instanceof StringWithRetention a) {
                return value.equals(a.value);
            } else return false;
        }
    }

    /**
     * The count starts at 1 for the creating caller; retain adds one and refreshes lastAccessTime.
     */
    private static class PooledString {
        private final String value;
        private AtomicInteger refCount;
        private long lastAccessTime;
        private PooledString(String s) {
            value = s;
            refCount = new AtomicInteger(1);
            lastAccessTime = System.currentTimeMillis();
        }
        private String retain() {
            refCount.incrementAndGet();
            lastAccessTime = System.currentTimeMillis();
            return value;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class StoreStats {
        private final int lists;
        private final int pairs;
        private final int pooledStrings;
    }
}
