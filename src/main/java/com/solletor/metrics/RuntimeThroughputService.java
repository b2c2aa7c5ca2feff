/*
 * Samples throughput and process health once per second on a schedule. It keeps the latest
 * snapshot and pushes each one into a 60-entry ring buffer. A snapshot adds HTTP counters tagged
 * mock or upstream, Kafka request counters and all protocol exchange counters. It also records the
 * thread count, process CPU percent, used heap plus non-heap memory and the number of correlation
 * pairs. If a reader comes before the first scheduled run, snapshot() builds and stores the first
 * sample under the instance lock.
 */
package com.solletor.metrics;

import com.solletor.template.service.CorrelationStore;
import com.solletor.util.RingBuffer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RuntimeThroughputService {

    /**
     * Ring buffer capacity; at the one-second schedule, 60 entries cover about a minute.
     */
    private static final int BUFFER_SIZE = 60;

    private final MeterRegistry registry;
    private final LongSupplier clock;
    private final CorrelationStore correlations;
    private final String runtimeId = UUID.randomUUID().toString();
    private final long origin;
    private final RingBuffer<Snapshot> ringBuffer = new RingBuffer<>(BUFFER_SIZE);
    /**
     * Volatile so snapshot() can read it without locking; it is written only while holding the
     * instance lock.
     */
    private volatile Snapshot cached;

    @Autowired
    public RuntimeThroughputService(MeterRegistry registry, CorrelationStore correlations) {
        this(registry, System::nanoTime, correlations);
    }

    RuntimeThroughputService(MeterRegistry registry, LongSupplier clock, CorrelationStore correlations) {
        this.registry = registry;
        this.clock = clock;
        this.correlations = correlations;
        this.origin = clock.getAsLong();
    }

    /**
     * Runs every second. Synchronized, so it never runs at the same time as the first-sample path
     * in snapshot() or as snapshots().
     */
    @Scheduled(fixedRate = 1, timeUnit = TimeUnit.SECONDS)
    public synchronized void sample() {
        Snapshot s = createSnapshot();
        cached = s;
        ringBuffer.push(s);
    }

    public Snapshot snapshot() {
        // Double-checked locking: the fast path returns the volatile value. Only a null value
        // takes the lock and checks again, so at most one first sample is built and pushed.
        Snapshot s = cached;
        if (s == null) {
            synchronized (this) {
                s = cached;
                if (s == null) {
                    s = createSnapshot();
                    cached = s;
                    ringBuffer.push(s);
                }
            }
        }
        return s;
    }

    public synchronized List<Snapshot> snapshots() {
        // Makes sure a sample has been pushed before the buffer is listed. The lock is reentrant,
        // so the nested synchronized block inside snapshot() does not block.
        snapshot();
        return ringBuffer.list();
    }

    private Snapshot createSnapshot() {
        double transactions = 0;
        for (Counter counter : registry.find("fstub_http_call_total").counters()) {
            String direction = counter.getId().getTag("direction");
            if ("mock".equals(direction) || "upstream".equals(direction)) {
                transactions += counter.count();
            }
        }
        // Only request-side Kafka messages count as transactions.
        for (Counter counter : registry.find("fstub_kafka_msg_total")
                .tag("direction", "request").counters()) {
            transactions += counter.count();
        }
        // Protocol exchanges
        for (Counter counter : registry.find("fstub_protocol_exchange_total").counters()) {
            transactions += counter.count();
        }
        // The clock is read after the counter scans, so the timestamp marks the end of the scan.
        long now = clock.getAsLong();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Only the com.sun.management bean exposes process CPU load, as a fraction from 0 to 1
        // that is negative when unavailable; other beans get -1.
        double cpuLoad = os instanceof com.sun.management.OperatingSystemMXBean process
                ? process.getProcessCpuLoad()
                : -1;
        return new Snapshot(
                runtimeId,
                (now - origin) / 1_000_000.0,
                transactions,
                ManagementFactory.getThreadMXBean().getThreadCount(),
                Double.isFinite(cpuLoad) && cpuLoad >= 0 ? cpuLoad * 100.0 : null,
                memory.getHeapMemoryUsage().getUsed() + memory.getNonHeapMemoryUsage().getUsed(),
                correlations.stats().getPairs());
    }

    /**
     * cpuPercent is a Double so that it can be null when the platform gives no process CPU load.
     */
    public record Snapshot(String runtimeId, double sampledAtMs, double transactions,
                           int threads, Double cpuPercent, long memoryBytes, int correlations) {
    }
}
