/*
 * Describes one protocol instance: its id, protocol, enabled flag, health and a map of connection
 * details.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.plugin.ProtocolInstanceHealth;

import java.util.Map;

/** Runtime state of one protocol instance plus its connection details. */
public record ProtocolInstanceStatus(String id, String protocol, boolean enabled,
                                     ProtocolInstanceHealth health,
                                     Map<String, Object> connection) {
    /**
     * The four-argument form supplies an empty immutable connection map instead of null.
     */
    public ProtocolInstanceStatus(String id, String protocol, boolean enabled,
                                  ProtocolInstanceHealth health) { this(id, protocol, enabled, health, Map.of()); }
}
