/*
 * Builds an immutable map of connection details for a protocol runtime, limited to a fixed set of
 * keys such as host, port, path and topic.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.metadata.ProtocolRuntimeDefinition;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ProtocolConnectionDetails {
    private static final Set<String> ALLOWED = Set.of("host", "port", "path", "context-path", "connector", "tls", "ssl", "topic");

    static Map<String, Object> from(Map<String, Object> settings, ProtocolRuntimeDefinition runtime) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Runtime setting defaults go in first, so a caller setting with the same key overwrites
        // them; object, array and JSON null defaults are skipped, and numbers and booleans keep
        // their types.
        if (runtime != null && runtime.settings().isObject()) runtime.settings().fields().forEachRemaining(entry -> {
            JsonNode value = entry.getValue().get("default");
            if (ALLOWED.contains(entry.getKey()) && value != null && value.isValueNode() && !value.isNull()) result.put(entry.getKey(), value.isNumber() ? value.numberValue() : value.isBoolean()? value.booleanValue() : value.asText());
        });
        if (settings != null) settings.forEach((key, value) -> { if (ALLOWED.contains(key) && (value instanceof String || value instanceof Number || value instanceof Boolean)) result.put(key, value); });
        // The endpoint path is only a fallback. It is skipped when it is exactly "/", and
        // putIfAbsent keeps any path already taken from defaults or settings.
        if (runtime != null && !"/".equals(runtime.endpoint().path())) result.putIfAbsent("path", runtime.endpoint().path());
        return Map.copyOf(result);
    }
    private ProtocolConnectionDetails() {}
}
