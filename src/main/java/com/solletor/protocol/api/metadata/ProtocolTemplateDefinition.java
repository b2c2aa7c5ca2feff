/*
 * Describes the response and callback template fields as insertion-ordered, unmodifiable maps of
 * Field entries. Each Field lowercases and trims its type, defaults it to "string", and rejects
 * the retired "string-map" name.
 */
package com.solletor.protocol.api.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record ProtocolTemplateDefinition(
        Map<String, Field> response,
        Map<String, Field> callback
) {
    public ProtocolTemplateDefinition {
        response = immutable(response);
        callback = immutable(callback);
    }

    /**
     * Copying into a LinkedHashMap keeps the caller's order and detaches the result from later
     * changes to the caller's map; null and empty both give Map.of().
     */
    private static Map<String, Field> immutable(Map<String, Field> fields) {
        return fields == null || fields.isEmpty() ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public record Field(
            String label,
            String type,
            boolean required,
            String description,
            List<String> options
    ) {
        public Field {
            // The "string-map" check runs after trimming and lowercasing, so " String-Map " is
            // rejected too, while " Map " becomes "map".
            type = type == null || type.isBlank() ? "string" : type.trim().toLowerCase();
            if ("string-map".equals(type)) {
                throw new IllegalArgumentException("Template field type 'string-map' was renamed to 'map'");
            }
            options = options == null ? List.of() : List.copyOf(options);
        }

        /**
         * Shorthand for a plain string field with no options.
         */
        public static Field text(String label, boolean required, String description) {
            return new Field(label, "string", required, description, List.of());
        }
    }
}
