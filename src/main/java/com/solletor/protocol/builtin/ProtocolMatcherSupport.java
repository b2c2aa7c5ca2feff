/*
 * Static helpers that turn template JSON and request text into normalized methods, optional
 * compiled path patterns and first path segments for HTTP matching and routing; "*" stands for any
 * value throughout.
 */
package com.solletor.protocol.builtin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Pattern;

/**
 * Small helpers shared by built-in protocol plugins.
 */
public final class ProtocolMatcherSupport {

    private ProtocolMatcherSupport() {
    }

    public static Pattern optionalPattern(JsonNode node) {
        String value = text(node);
        // Absent or blank text yields null, which lets callers skip the path check; DOTALL lets
        // "." also match newlines.
        return value == null || value.isBlank() ? null
                : Pattern.compile(value, Pattern.DOTALL);
    }

    public static String text(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode()
                ? null
                : node.asText();
    }

    public static String normalizeMethod(String method) {
        // Absent, blank or "ANY" (any case) all become the wildcard "*"; otherwise " get " becomes
        // "GET".
        if (method == null || method.isBlank() || "ANY".equalsIgnoreCase(method)) {
            return "*";
        }
        return method.trim().toUpperCase();
    }

    public static String firstPathSegment(String path) {
        if (path == null || path.isBlank()) {
            return "*";
        }
        // Example: "/orders/42" skips the leading slash and yields "orders"; "/" leaves an empty
        // segment and so gives "*".
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        String segment = end < 0
                ? path.substring(start)
                : path.substring(start, end);
        return segment.isBlank() ? "*" : segment;
    }

    public static String firstRegexPathSegment(String regex) {
        if (regex == null || regex.isBlank()) {
            return "*";
        }
        // Example: "^\\Q/orders/1\\E" drops "^", unwraps the quoted text to "/orders/1" and yields
        // "orders"; "^/ord.*" yields "*" because its segment holds regex metacharacters, as do an
        // unclosed \Q and a pattern not starting with "/".
        String value = regex.startsWith("^") ? regex.substring(1) : regex;
        if (value.startsWith("\\Q")) {
            int quotedEnd = value.indexOf("\\E", 2);
            if (quotedEnd < 0) {
                return "*";
            }
            value = value.substring(2, quotedEnd);
        }
        if (!value.startsWith("/")) {
            return "*";
        }
        int end = value.indexOf('/', 1);
        String segment = end < 0
                ? value.substring(1)
                : value.substring(1, end);
        return segment.isBlank() || containsRegexMeta(segment) ? "*" : segment;
    }

    private static boolean containsRegexMeta(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (".[]{}()*+?$^|\\".indexOf(value.charAt(index)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
