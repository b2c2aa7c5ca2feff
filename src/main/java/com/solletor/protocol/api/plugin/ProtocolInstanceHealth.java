/*
 * Health snapshot of a plugin instance. The constructor fills gaps with state NEW, the current
 * time and empty details, and running() builds the RUNNING "Ready" snapshot that instances report
 * by default.
 */
package com.solletor.protocol.api.plugin;

import java.time.Instant;
import java.util.Map;

public record ProtocolInstanceHealth(
        ProtocolInstanceState state,
        String message,
        Instant checkedAt,
        Map<String, Object> details
) {
    public ProtocolInstanceHealth {
        state = state == null ? ProtocolInstanceState.NEW : state;
        checkedAt = checkedAt == null ? Instant.now() : checkedAt;
        details = details == null ? Map.of() : Map.copyOf(details);
    }

    public static ProtocolInstanceHealth running() {
        return new ProtocolInstanceHealth(ProtocolInstanceState.RUNNING, "Ready", Instant.now(), Map.of());
    }
}
