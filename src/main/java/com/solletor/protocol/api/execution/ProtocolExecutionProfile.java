/*
 * Normalizes execution settings. Missing ordering and backpressure become NONE and PAUSE_READS,
 * and maxInFlight below 1 becomes 1 (e.g. 0 or -3 give 1). PARTITION_KEY ordering without a
 * non-blank path gets a default key path, while other orderings keep the path as given.
 */
package com.solletor.protocol.api.execution;

public record ProtocolExecutionProfile(
        ProtocolOrdering ordering,
        String partitionKeyPath,
        int maxInFlight,
        ProtocolBackpressure backpressure) {

    public ProtocolExecutionProfile {
        ordering = ordering == null ? ProtocolOrdering.NONE : ordering;
        if (ordering == ProtocolOrdering.PARTITION_KEY
                && (partitionKeyPath == null || partitionKeyPath.isBlank())) {
            partitionKeyPath = "request.key";
        }
        maxInFlight = Math.max(1, maxInFlight);
        backpressure = backpressure == null
                ? ProtocolBackpressure.PAUSE_READS
                : backpressure;
    }

    /**
     * Preset with no ordering, 1024 in flight and PAUSE_READS backpressure.
     */
    public static ProtocolExecutionProfile concurrent() {
        return new ProtocolExecutionProfile(
                ProtocolOrdering.NONE,
                null,
                1024,
                ProtocolBackpressure.PAUSE_READS);
    }
}
