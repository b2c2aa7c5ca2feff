/*
 * Defines the asynchronous write of one JSON response, with a measured path that also reports
 * payload bytes. Implementations supply write; by default writeMeasured maps its completion to
 * null, meaning unmeasured. measured() adapts a MeasuredWriter so both paths call it, with write
 * discarding the count.
 */
package com.solletor.protocol.api.exchange;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

/** Protocol-specific one-response writer. */
@FunctionalInterface
public interface ProtocolResponseWriter {

    /**
     * Writes one response.
     */
    CompletionStage<Void> write(JsonNode message) throws Exception;

    /**
     * Writes one response and returns its payload byte count. Null means the
     * implementation is not measuring that response.
     */
    default CompletionStage<Long> writeMeasured(JsonNode message)
            throws Exception {
        return write(message).thenApply(ignored -> null);
    }

    static ProtocolResponseWriter measured(
            MeasuredWriter writer) {
        Objects.requireNonNull(writer, "writer");
        return new ProtocolResponseWriter() {
            @Override
            public CompletionStage<Void> write(JsonNode message)
                    throws Exception {
                return writer.write(message).thenApply(ignored -> null);
            }

            @Override
            public CompletionStage<Long> writeMeasured(JsonNode message)
                    throws Exception {
                return writer.write(message);
            }
        };
    }

    /**
     * Writer shape taken by measured(): its stage yields the byte count, or null when it does not
     * measure.
     */
    @FunctionalInterface
    interface MeasuredWriter {

        CompletionStage<Long> write(JsonNode message) throws Exception;
    }
}
