/*
 * Protocol identity with validation: the id must start with a lowercase letter followed by
 * lowercase letters, digits or hyphens, so "my-proto" passes while "My" and "9x" fail. Blank
 * displayName falls back to the id, blank version to "unknown", and capabilities are copied into
 * an immutable set.
 */
package com.solletor.protocol.api.metadata;

import java.util.Set;

public record ProtocolDescriptor(
        String id, String displayName, String version, int apiVersion,
        Set<ProtocolCapability> capabilities) {
    public ProtocolDescriptor {
        if (id == null || !id.matches("[a-z][a-z0-9-]*")) {
            throw new IllegalArgumentException("Protocol id must match [a-z][a-z0-9-]*");
        }
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        version = version == null || version.isBlank() ? "unknown" : version;
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }
}
