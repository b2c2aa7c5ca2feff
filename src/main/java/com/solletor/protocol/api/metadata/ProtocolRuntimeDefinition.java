/*
 * Pairs an endpoint with a JSON settings schema and fills gaps: a missing endpoint becomes "/" and
 * missing settings an empty object node. Supplied settings are deep-copied, so later edits to the
 * caller's node do not reach this record.
 */
package com.solletor.protocol.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public record ProtocolRuntimeDefinition(
        Endpoint endpoint,
        JsonNode settings
) {
    public ProtocolRuntimeDefinition(Endpoint endpoint) {
        this(endpoint, null);
    }

    public ProtocolRuntimeDefinition {
        endpoint = endpoint == null ? new Endpoint("/") : endpoint;
        settings = settings == null ? JsonNodeFactory.instance.objectNode() : settings.deepCopy();
    }

    public record Endpoint(String path) {
        public Endpoint {
            // For example " api " is trimmed to "api" and then prefixed to "/api"; null or blank
            // gives "/".
            path = path == null || path.isBlank() ? "/" : path.trim();
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        }
    }
}
