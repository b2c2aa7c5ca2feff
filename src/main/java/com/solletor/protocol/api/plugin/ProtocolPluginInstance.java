/*
 * Lifecycle of a running plugin instance: start, health, optional outbound send and close. The
 * defaults report RUNNING health, make stop just call close, and report send as unsupported
 * through a failed future rather than a thrown exception.
 */
package com.solletor.protocol.api.plugin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface ProtocolPluginInstance extends AutoCloseable {
    String id();

    void start() throws Exception;

    default ProtocolInstanceHealth health() {
        return ProtocolInstanceHealth.running();
    }

    default CompletionStage<Void> send(JsonNode message) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Endpoint does not support outbound callbacks"));
    }

    default CompletionStage<Long> sendMeasured(JsonNode message) {
        // The default carries no measurement: a successful send completes with null, and a failed
        // one propagates the failure.
        return send(message).thenApply(ignored -> null);
    }

    default void stop() throws Exception {
        close();
    }

    @Override
    void close() throws Exception;
}
