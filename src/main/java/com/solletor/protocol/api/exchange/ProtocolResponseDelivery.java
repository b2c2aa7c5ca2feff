/*
 * Sends an exchange's responses one at a time in list order. It waits out each response's delay on
 * the scheduler and starts the next only after the previous write and its markSent acknowledgement
 * have finished. Each deliver call creates a Delivery, which is itself the returned future and
 * stays in active until it completes. One thread at a time runs its drain loop, woken by timers
 * and write completions. The loop ends with success, the first failure, or cancellation.
 */
package com.solletor.protocol.api.exchange;

import com.solletor.protocol.api.plugin.ProtocolStatistics;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Streaming response scheduler and write flow-control boundary.
 *
 * <p>Timers wait without using executor capacity. After a response write starts,
 * its completion stage and acknowledgement are resolved before the next
 * response in the exchange is touched.</p>
 */
public final class ProtocolResponseDelivery implements AutoCloseable {

    private final ScheduledExecutorService scheduler;
    private final ProtocolResponseWriter writer;
    private final ProtocolStatistics statistics;
    private final Set<Delivery> active = ConcurrentHashMap.newKeySet();
    /**
     * Guards closed, every cancellation and each writer call, so no write starts after its
     * delivery is cancelled.
     */
    private final Object lifecycle = new Object();
    private boolean closed;

    public ProtocolResponseDelivery(
            ScheduledExecutorService scheduler,
            ProtocolResponseWriter writer,
            ProtocolStatistics statistics) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.writer = Objects.requireNonNull(writer, "writer");
        this.statistics = statistics == null
                ? ProtocolStatistics.noop()
                : statistics;
    }

    public CompletableFuture<Void> deliver(
            ProtocolExchangeResult result) {
        Objects.requireNonNull(result, "result");
        final Delivery delivery;
        synchronized (lifecycle) {
            if (closed) {
                CompletableFuture<Void> cancelled = new CompletableFuture<>();
                cancelled.cancel(false);
                return cancelled;
            }
            // An empty result completes at once and is never registered, so close cannot cancel
            // it.
            if (result.responses().isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            delivery = new Delivery(result.responses());
            active.add(delivery);
        }
        // Runs on the caller's thread outside the lock, so a response with no delay starts writing
        // before deliver returns.
        delivery.drain();
        return delivery;
    }

    @Override
    public void close() {
        synchronized (lifecycle) {
            closed = true;
            for (Delivery delivery : active) {
                // Cancelling fires each delivery's completion hook, which removes it from the
                // concurrent set during this loop.
                delivery.cancel(false);
            }
        }
    }

    private final class Delivery extends CompletableFuture<Void> {

        private final List<ProtocolResponse> responses;
        private final AtomicInteger work = new AtomicInteger();
        private volatile ScheduledFuture<?> timer;
        private volatile boolean waiting;
        /**
         * failure, index and delayApplied are plain fields, written before waiting is cleared and
         * drain is called, and read by the loop after it sees those.
         */
        private Throwable failure;
        private int index;
        private boolean delayApplied;

        private Delivery(List<ProtocolResponse> responses) {
            this.responses = responses;
            // Runs on success, failure or cancellation to stop a pending delay timer and
            // deregister.
            whenComplete((ignored, error) -> {
                ScheduledFuture<?> scheduled = timer;
                if (scheduled != null) {
                    scheduled.cancel(false);
                }
                active.remove(this);
            });
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            synchronized (lifecycle) {
                // Holding the lock keeps a cancel from landing between write's isDone check and
                // the writer call; interruption is never requested.
                return super.cancel(false);
            }
        }

        private void drain() {
            // Only the thread that raises work from zero runs the loop; other callers just record
            // a request. E.g. a timer firing mid-loop makes work 2, so addAndGet(-1) leaves 1 and
            // the loop checks state again instead of exiting.
            if (work.getAndIncrement() != 0) {
                return;
            }
            int pending = 1;
            while (true) {
                // While done or waiting there is nothing to do, so the counted requests are
                // retired; the loop exits only if none arrived meanwhile.
                if (isDone() || waiting) {
                    pending = work.addAndGet(-pending);
                    if (pending == 0) {
                        return;
                    }
                    continue;
                }
                // Completes exceptionally and counts a failure unless already cancelled; the next
                // pass then sees isDone.
                if (failure != null) {
                    synchronized (lifecycle) {
                        if (!isDone()) {
                            statistics.increment("failures");
                            completeExceptionally(failure);
                        }
                    }
                    continue;
                }
                if (index == responses.size()) {
                    complete(null);
                    continue;
                }
                ProtocolResponse response = responses.get(index);
                // E.g. with a 50 ms delay the first pass schedules a timer; when it fires
                // delayApplied is set, so the response is written, and write clears the flag for
                // the next response.
                if (!delayApplied && response.delayMs() > 0) {
                    schedule(response);
                    continue;
                }
                write(response);
            }
        }

        private void schedule(ProtocolResponse response) {
            delayApplied = true;
            waiting = true;
            try {
                timer = scheduler.schedule(
                        () -> {
                            waiting = false;
                            drain();
                        },
                        response.delayMs(),
                        TimeUnit.MILLISECONDS);
                // The completion hook may have read timer before it was assigned, so a delivery
                // that finished meanwhile cancels the timer here.
                if (isDone()) {
                    timer.cancel(false);
                }
            } catch (RuntimeException error) {
                failure = error;
                waiting = false;
            }
        }

        private void write(ProtocolResponse response) {
            // Set before the writer runs, so a synchronous completion's drain call only bumps work
            // and returns; the outer loop carries on without recursion.
            waiting = true;
            delayApplied = false;
            try {
                final CompletionStage<Long> write;
                synchronized (lifecycle) {
                    if (isDone()) {
                        // Cancelled since the loop's check; waiting stays set and the loop exits
                        // on its next isDone check.
                        return;
                    }
                    write = Objects.requireNonNull(
                            writer.writeMeasured(response.message()),
                            "writer returned null");
                }
                write.whenComplete((payloadBytes, error) -> {
                    if (error == null) {
                        try {
                            if (payloadBytes == null) {
                                response.markSent();
                            } else {
                                response.markSent(payloadBytes);
                            }
                            // Advances only after markSent succeeds; an acknowledgement error
                            // fails the delivery instead.
                            index++;
                        } catch (RuntimeException acknowledgementError) {
                            failure = acknowledgementError;
                        }
                    } else {
                        // Unwraps a CompletionException so the delivery fails with the writer's
                        // own cause.
                        failure = error instanceof CompletionException
                                && error.getCause() != null
                                ? error.getCause()
                                : error;
                    }
                    waiting = false;
                    drain();
                });
            } catch (Exception error) {
                // The writer threw before returning a stage, or returned null.
                failure = error;
                waiting = false;
            }
        }
    }
}
