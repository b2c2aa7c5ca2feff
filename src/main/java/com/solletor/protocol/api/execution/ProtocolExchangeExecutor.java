/*
 * Caps how many exchanges run at once with a semaphore of maxInFlight permits, and tracks each
 * admitted exchange until its stage completes. submit never waits: it fails with
 * RejectedExecutionException when closed or out of permits. DIRECT mode calls the exchange
 * supplier on the submitting thread, while MANAGED runs it on a new virtual thread. Each Work
 * moves from state 0 (admitted) to 1 (running) to 2 (done), or from 0 straight to 2 when rejected,
 * and releases its permit only on reaching 2.
 */
package com.solletor.protocol.api.execution;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class ProtocolExchangeExecutor implements AutoCloseable {

    public enum Mode {
        DIRECT,
        MANAGED
    }

    private final Semaphore permits;
    private final ExecutorService workers;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Set<Work<?>> active = ConcurrentHashMap.newKeySet();

    public ProtocolExchangeExecutor(Mode mode, int maxInFlight) {
        Objects.requireNonNull(mode, "mode");
        if (maxInFlight < 1) {
            throw new IllegalArgumentException(
                    "maxInFlight must be positive");
        }
        permits = new Semaphore(maxInFlight);
        // A null executor selects direct execution.
        workers = mode == Mode.MANAGED
                ? Executors.newVirtualThreadPerTaskExecutor()
                : null;
    }

    public <T> CompletableFuture<T> submit(
            Supplier<? extends CompletionStage<T>> exchange) {
        Objects.requireNonNull(exchange, "exchange");
        if (closed.get() || !permits.tryAcquire()) {
            return CompletableFuture.failedFuture(
                    new RejectedExecutionException(closed.get()
                            ? "Protocol executor is closed"
                            : "Protocol max-in-flight limit reached"));
        }
        Work<T> work = new Work<>(exchange);
        active.add(work);
        // Rechecked after registering, because a close that swept active before this add would
        // have missed the work.
        if (closed.get()) {
            work.reject();
        } else {
            try {
                if (workers == null) {
                    work.run();
                } else {
                    workers.execute(work);
                }
            } catch (RuntimeException failure) {
                // execute threw, e.g. after shutdown; rejecting returns the permit and fails the
                // result.
                work.reject();
            }
        }
        return work.result;
    }

    public int inFlight() {
        // Counts admitted work, including work not yet started.
        return active.size();
    }

    @Override
    public void close() {
        closed.set(true);
        // Only works not yet started are rejected; running ones keep their permits until their
        // stages finish.
        active.forEach(Work::reject);
        if (workers != null) {
            workers.shutdown();
        }
    }

    private final class Work<T> implements Runnable {

        private final Supplier<? extends CompletionStage<T>> exchange;
        private final CompletableFuture<T> result = new CompletableFuture<>();
        private final AtomicInteger state = new AtomicInteger();

        Work(Supplier<? extends CompletionStage<T>> exchange) {
            this.exchange = exchange;
        }

        void reject() {
            if (state.compareAndSet(0, 2)) {
                release();
                result.completeExceptionally(new RejectedExecutionException(
                        "Protocol executor is closed"));
            }
        }

        @Override
        public void run() {
            // Skips work that was already rejected.
            if (!state.compareAndSet(0, 1)) {
                return;
            }
            try {
                // The caller may cancel the result before a virtual thread picks the work up;
                // finishing still releases the permit.
                if (result.isCancelled()) {
                    finish(null, new CancellationException());
                } else {
                    Objects.requireNonNull(
                            exchange.get(),
                            "exchange returned null").whenComplete(this::finish);
                }
            } catch (Throwable failure) {
                // A supplier that throws or returns null fails the result instead of escaping run.
                finish(null, failure);
            }
        }

        void finish(T value, Throwable failure) {
            // Only the first completion of running work counts. Cancelling the result does not
            // release the permit, which waits for the exchange's stage.
            if (!state.compareAndSet(1, 2)) {
                return;
            }
            release();
            if (failure == null) {
                result.complete(value);
            } else {
                result.completeExceptionally(failure);
            }
        }

        void release() {
            active.remove(this);
            permits.release();
        }
    }
}
