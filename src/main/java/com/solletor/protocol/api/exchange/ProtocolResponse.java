/*
 * Carries one outgoing JSON message, a send delay of zero or more milliseconds, and a callback
 * that fires at most once when the response is marked sent. The public constructors wrap a
 * Runnable that ignores the size. measured() passes a Consumer that gets the byte count or null.
 * Both markSent overloads share one flag, so the first call wins and later calls do nothing.
 */
package com.solletor.protocol.api.exchange;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ProtocolResponse {

    private final JsonNode message;
    private final long delayMs;
    private final Consumer<Long> sentCallback;
    /**
     * Set by whichever markSent call runs first, so the callback runs at most once even across
     * threads.
     */
    private final AtomicBoolean sent = new AtomicBoolean();

    public ProtocolResponse(JsonNode message, long delayMs) {
        this(message, delayMs, () -> { });
    }

    public ProtocolResponse(
            JsonNode message,
            long delayMs,
            Runnable sentCallback) {
        this(message, delayMs, ignored -> {
            if (sentCallback != null) {
                sentCallback.run();
            }
        });
    }

    private ProtocolResponse(
            JsonNode message,
            long delayMs,
            Consumer<Long> sentCallback) {
        // Stored as a deep copy, so later edits to the caller's node do not change what is
        // written.
        this.message = message == null ? null : message.deepCopy();
        // Negative delays count as none, e.g. -5 becomes 0.
        this.delayMs = Math.max(0, delayMs);
        this.sentCallback = sentCallback == null ? ignored -> { } : sentCallback;
    }

    /**
     * Creates a response whose callback receives the written payload size.
     *
     * @param sentCallback callback whose parameter is {@code null} when the
     * writer did not measure the response, otherwise the payload byte count
     */
    public static ProtocolResponse measured(
            JsonNode message,
            long delayMs,
            Consumer<Long> sentCallback) {
        return new ProtocolResponse(message, delayMs, sentCallback);
    }

    public JsonNode message() {
        return message;
    }

    public long delayMs() {
        return delayMs;
    }

    public void markSent() {
        if (sent.compareAndSet(false, true)) {
            sentCallback.accept(null);
        }
    }

    public void markSent(long payloadBytes) {
        // Checked before the flag, so a negative size throws even when the response was already
        // marked sent.
        if (payloadBytes < 0) {
            throw new IllegalArgumentException(
                    "Payload size must not be negative");
        }
        if (sent.compareAndSet(false, true)) {
            sentCallback.accept(payloadBytes);
        }
    }
}
