/*
 * Compiles a template's "matchers" array into an immutable set of location and regex pairs and
 * tests protocol messages against it. compile skips entries without a non-blank regex and maps
 * each location to a request path through normalizeLocation. matches requires every pattern to be
 * found in its field's text, so an empty set accepts any message.
 */
package com.solletor.protocol.api.matching;

import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ProtocolMatcherSet {
    private record FieldMatcher(String path, Pattern pattern) {}

    /**
     * This shared instance is returned when definitions are absent, not an array, or have no
     * usable regex.
     */
    private static final ProtocolMatcherSet EMPTY = new ProtocolMatcherSet(List.of());
    private final List<FieldMatcher> matchers;

    private ProtocolMatcherSet(List<FieldMatcher> matchers) {
        this.matchers = matchers;
    }

    public static ProtocolMatcherSet compile(JsonNode definitions) {
        if (definitions == null || !definitions.isArray()) return EMPTY;
        List<FieldMatcher> compiled = new ArrayList<>();
        for (JsonNode definition : definitions) {
            String regex = text(definition.get("regex"));
            if (regex == null || regex.isBlank()) continue;
            String location = normalizeLocation(text(definition.get("location")));
            // DOTALL lets "." cross line breaks; matches uses find, so a pattern is unanchored
            // unless it anchors itself.
            compiled.add(new FieldMatcher(location, Pattern.compile(regex, Pattern.DOTALL)));
        }
        return compiled.isEmpty() ? EMPTY : new ProtocolMatcherSet(List.copyOf(compiled));
    }

    public boolean matches(ProtocolMessageView message) {
        for (FieldMatcher matcher : matchers) {
            String value = message.text(matcher.path()).orElse(null);
            // A field missing from the message fails the whole set, even for a pattern such as
            // ".*".
            if (value == null || !matcher.pattern().matcher(value).find()) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return matchers.isEmpty();
    }

    /**
     * Prefixes compare case-insensitively: blank gives "request.body", " Header: X-Id " gives
     * "request.header.X-Id", "headers.a" gives "request.header.a", "kafka.key" gives
     * "request.key", and "body" gives "request.body".
     */
    public static String normalizeLocation(String location) {
        if (location == null || location.isBlank()) return "request.body";
        String value = location.trim();
        if (value.regionMatches(true, 0, "header:", 0, 7)) return "request.header." + value.substring(7).trim();
        if (value.regionMatches(true, 0, "headers.", 0, 8)) return "request.header." + value.substring(8).trim();
        if (value.regionMatches(true, 0, "kafka.", 0, 6)) return "request." + value.substring(6);
        return value.startsWith("request.") ? value : "request." + value;
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode() ? null : node.asText();
    }
}
