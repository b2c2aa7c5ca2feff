/*
 * Records protocol exchanges as a Micrometer timer and counter pair for each combination of
 * protocol, endpoint and outcome. A null or blank protocol or endpoint becomes "unknown". The
 * meters for each combination are registered once and kept in a concurrent map, so later calls
 * skip registration.
 */
package com.solletor.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class ProtocolMetricsService {

    private final MeterRegistry registry;
    /**
     * Keyed by "protocol|endpoint|outcome" after "unknown" substitution, so null and blank inputs
     * share one entry.
     */
    private final ConcurrentMap<String, Meters> meters = new ConcurrentHashMap<>();

    public ProtocolMetricsService(MeterRegistry registry) {
        this.registry = registry;
    }

    public void record(String protocol, String endpoint, boolean matched, long durationNanos) {
        String safeProtocol = safe(protocol);
        String safeEndpoint = safe(endpoint);
        String outcome = matched ? "matched" : "miss";
        // For example, protocol "tcp", endpoint "/orders" and matched=false give the key
        // "tcp|/orders|miss".
        String key = safeProtocol + "|" + safeEndpoint + "|" + outcome;

        // computeIfAbsent on the ConcurrentHashMap runs create at most once per key, even under
        // concurrent calls.
        Meters selected = meters.computeIfAbsent(key, ignored -> create(safeProtocol, safeEndpoint, outcome));
        selected.timer().record(durationNanos, TimeUnit.NANOSECONDS);
        selected.counter().increment();
    }

    private Meters create(String protocol, String endpoint, String outcome) {
        Timer timer = Timer.builder("fstub_protocol_exchange_duration")
                .tag("protocol", protocol)
                .tag("endpoint", endpoint)
                .tag("outcome", outcome)
                .register(registry);
        // The throughput services sum every fstub_protocol_exchange_total counter, whether the
        // outcome is matched or miss.
        Counter counter = Counter.builder("fstub_protocol_exchange_total")
                .tag("protocol", protocol)
                .tag("endpoint", endpoint)
                .tag("outcome", outcome)
                .register(registry);
        return new Meters(timer, counter);
    }

    private String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    private record Meters(Timer timer, Counter counter) {
    }
}
