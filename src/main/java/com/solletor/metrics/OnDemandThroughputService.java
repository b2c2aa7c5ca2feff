/*
 * Computes a running transaction total from Micrometer counters when asked, and reuses the result
 * for up to one second so that callers in that window get the same snapshot. Each sample adds HTTP
 * call counters tagged with direction mock or upstream, Kafka message counters tagged with
 * direction request, and every protocol exchange counter. The sample is stamped with the
 * milliseconds since construction and a random id fixed for this instance.
 */
package com.solletor.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Samples at most once per second and returns a stable snapshot between samples.
 */
@Service
public class OnDemandThroughputService {

    private final MeterRegistry registry;
    private final LongSupplier clock;
    /**
     * Random per instance, so snapshots from different service instances can be told apart.
     */
    private final String runtimeId = UUID.randomUUID().toString();
    /**
     * Clock reading at construction; every sampledAtMs value is measured from it.
     */
    private final long origin;
    private long lastSample;
    private Snapshot cached;

    @Autowired
    public OnDemandThroughputService(MeterRegistry registry) {
        this(registry, System::nanoTime);
    }

    OnDemandThroughputService(MeterRegistry registry, LongSupplier clock) {
        this.registry = registry;
        this.clock = clock;
        this.origin = clock.getAsLong();
    }

    /**
     * Synchronized so the cache check and the update of cached and lastSample happen together
     * under one lock.
     */
    public synchronized Snapshot snapshot() {
        long now = clock.getAsLong();
        // The cache holds while less than 1,000,000,000 ns have passed since lastSample. Because
        // lastSample is read after the counter scan, the window starts when a sample finishes.
        if (cached != null && now - lastSample < TimeUnit.SECONDS.toNanos(1)) {
            return cached;
        }
        double transactions = 0;
        for (Counter counter : registry.find("fstub_http_call_total").counters()) {
            String direction = counter.getId().getTag("direction");
            if ("mock".equals(direction) || "upstream".equals(direction)) {
                transactions += counter.count();
            }
        }
        for (Counter counter : registry.find("fstub_kafka_msg_total")
            .tag("direction", "request").counters()) {
            transactions += counter.count();
        }
        for (Counter counter : registry.find("fstub_protocol_exchange_total").counters()) {
            transactions += counter.count();
        }
        lastSample = clock.getAsLong();
        // Nanoseconds become milliseconds here: 2,500,000,000 ns after origin gives 2500.0.
        cached = new Snapshot(runtimeId, (lastSample - origin) / 1_000_000.0, transactions);
        return cached;
    }

    public record Snapshot(String runtimeId, double sampledAtMs, double transactions) {
    }
}
