/*
 * Describes the inbound request fields a protocol exposes, keyed by name in declaration order,
 * with how each is sourced, typed, decoded and used. Field's compact constructor normalises and
 * validates every value, so later code sees a trimmed source name, a lowercase type, decoders from
 * a fixed set, and non-null use and options.
 */
package com.solletor.protocol.api.metadata;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record ProtocolMessageDefinition(Map<String, ProtocolMessageDefinition.Field> request) {

    /**
     * Null or empty maps collapse to Map.of(); others are copied into an unmodifiable
     * LinkedHashMap so declaration order survives.
     */
    public ProtocolMessageDefinition {
        request = request == null || request.isEmpty() ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(request));
    }

    public enum Use {
        MATCHER("matcher"),
        VARIABLE("variable");

        private final String value;

        Use(String value) {
            this.value = value;
        }

        @JsonValue
        public String value() {
            return value;
        }

        /**
         * Matching ignores case, so "Matcher" gives MATCHER; null or unknown text throws.
         */
        public static Use parse(String value) {
            for (Use candidate : values()) {
                if (candidate.value.equalsIgnoreCase(value)) return candidate;
            }
            throw new IllegalArgumentException("Unknown message field use: " + value);
        }
    }

    public record Field(String from, String type, Set<Use> use, boolean log, boolean raw,
                        List<String> decoders, boolean routing, String label, List<String> options, boolean regex) {
        /**
         * These shorter constructors set routing and regex to false, label to null, and options to
         * empty.
         */
        public Field(String from, String type, Set<Use> use, boolean log, boolean raw, List<String> decoders) {
            this(from, type, use, log, raw, decoders, false, null, null, false);
        }
        public Field(String from, String type, Set<Use> use, boolean log, boolean raw, List<String> decoders, boolean routing) {
            this(from, type, use, log, raw, decoders, routing, null, null, false);
        }
        public Field {
            if (from == null || from.isBlank()) {
                throw new IllegalArgumentException("Message field 'from' is required");
            }
            from = from.trim();
            // A blank type becomes "string"; others are trimmed and lowercased, so " JSON "
            // becomes "json".
            type = type == null || type.isBlank() ? "string" : type.trim().toLowerCase();
            options = options == null ? List.of() : List.copyOf(options);
            if ("string-map".equals(type)) {
                throw new IllegalArgumentException("Message field type 'string-map' was renamed to 'map'");
            }
            // Without explicit decoders the type decides: "json", "xml" and "map" decode as
            // themselves, "query-string" as "query", anything else gets none; explicit lists are
            // normalised and deduplicated, so [" JSON", "json"] becomes ["json"].
            decoders = decoders == null ? inferredDecoders(type)
                    : decoders.stream().map(Field::normalizeDecoder).distinct().toList();
            // An absent use set means both MATCHER and VARIABLE.
            use = use == null ? Set.copyOf(EnumSet.of(Use.MATCHER, Use.VARIABLE)) : Set.copyOf(use);
        }
        public boolean supports(Use purpose) {
            // A routing field is never offered as a matcher, even when its use set lists MATCHER.
            return use.contains(purpose) && (!routing || purpose != Use.MATCHER);
        }

        private static List<String> inferredDecoders(String type) {
            return switch (type) {
                case "json", "xml", "map" -> List.of(type);
                case "query-string" -> List.of("query");
                default -> List.of();
            };
        }

        private static String normalizeDecoder(String decoder) {
            if (decoder == null || decoder.isBlank()) {
                throw new IllegalArgumentException("Message field decoder must not be blank");
            }
            String normalized = decoder.trim().toLowerCase();
            // After trimming and lowercasing, only json, xml, query and map are accepted.
            if (!Set.of("json", "xml", "query", "map").contains(normalized)) {
                throw new IllegalArgumentException("Unsupported message field decoder: " + decoder);
            }
            return normalized;
        }
    }
}
