/*
 * Configured connector instance whose settings are copied into an immutable map, with null
 * becoming empty.
 */
package com.solletor.protocol.api.plugin;

import java.util.Map;

public record ProtocolInstanceDefinition(
        String id,
        String protocol,
        boolean enabled,
        Map<String, Object> settings
) {
    public ProtocolInstanceDefinition {
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }
}
