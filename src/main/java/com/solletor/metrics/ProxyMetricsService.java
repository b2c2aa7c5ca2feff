/*
 * Records metrics for HTTP calls, Kafka messages, exceptions and proxy overhead in Micrometer.
 * Each tag combination gets its timer or counter registered lazily, and the meter is kept in a
 * concurrent map keyed by the raw arguments. HTTP and Kafka timers publish percentile histograms.
 * The single overhead timer is registered once in the constructor. A null or blank method, host,
 * topic or exception tag becomes "unknown"; direction is passed through unchanged.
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
public class ProxyMetricsService {

    private final MeterRegistry meterRegistry;
    /**
     * Holds both the Kafka and the HTTP timers; the same applies to counters below.
     */
    private final ConcurrentMap<String, Timer> timers = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Counter> counters = new ConcurrentHashMap<>();
    /**
     * Exception counters get their own map, apart from the call counters.
     */
    private final ConcurrentMap<String, Counter> exceptionCounters = new ConcurrentHashMap<>();
    private final Timer proxyOverheadTimer;

    public ProxyMetricsService(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        // Has no varying tags, so one instance is created up front instead of being looked up for
        // each call.
        this.proxyOverheadTimer = Timer.builder("proxy_overhead_duration")
                .publishPercentileHistogram()
                .register(meterRegistry);
    }

    public void recordKafkaCall(String topic, long durationMs, String direction) {
        // The Kafka key is topic and direction joined with no separator, while the HTTP keys in
        // recordCall use "|".
        String key = topic + direction;
        timers.computeIfAbsent(key, k -> Timer.builder("fstub_kafka_msg_duration")
                .tag("transport", "kafka")
                .tag("topic", safe(topic))
                .tags("direction", direction)
                .publishPercentileHistogram()
                .register(meterRegistry)).record(durationMs, TimeUnit.MILLISECONDS);

        // The throughput services count these messages as transactions only when direction is
        // "request".
        counters.computeIfAbsent(key, k -> Counter.builder("fstub_kafka_msg_total")
                .tag("transport", "kafka")
                .tag("topic", safe(topic))
                .tags("direction", direction)
                .register(meterRegistry)).increment();
    }

    /**
     * Keys use the raw arguments, so a null method and a blank method make different map entries.
     * Both still resolve to one meter, because Micrometer returns the existing meter for an
     * identical name and tags.
     */
    public void recordCall(String method, String host, int status, long durationMs, String direction) {
        // For example, GET, host "svc", status 200 and direction "upstream" give the key
        // "GET|svc|200|upstream".
        String timerKey = method + "|" + host + "|" + status + "|" + direction;
        timers.computeIfAbsent(timerKey, k -> Timer.builder("fstub_http_call_duration")
                .tag("method", safe(method))
                .tag("host", safe(host))
                .tag("status", String.valueOf(status))
                .tags("direction", direction)
                .publishPercentileHistogram()
                .register(meterRegistry)).record(durationMs, TimeUnit.MILLISECONDS);

        // Built the same way as timerKey, but used in the separate counters map.
        String counterKey = method + "|" + host + "|" + status + "|" + direction;
        // Counters with direction mock or upstream are the HTTP calls that the throughput services
        // count as transactions.
        counters.computeIfAbsent(counterKey, k -> Counter.builder("fstub_http_call_total")
                .tag("method", safe(method))
                .tag("host", safe(host))
                .tag("status", String.valueOf(status))
                .tags("direction", direction)
                .register(meterRegistry)).increment();
    }

    /**
     * overheadMs is recorded in milliseconds on the shared untagged timer.
     */
    public void recordProxyOverhead(long overheadMs) {
        proxyOverheadTimer.record(overheadMs, TimeUnit.MILLISECONDS);
    }

    public void recordException(String method, String host, String exception, String direction) {
        String key = method + "|" + host + "|" + exception + "|" + direction;
        // Only the exception tag goes through safe; direction is used as given.
        exceptionCounters.computeIfAbsent(key, k -> Counter.builder("fstub_http_call_exceptions_total")
                .tag("method", safe(method))
                .tag("host", safe(host))
                .tag("exception", safe(exception))
                .tags("direction", direction)
                .register(meterRegistry)).increment();
    }

    private String safe(String val) {
        return val == null || val.isBlank() ? "unknown" : val;
    }
}
