/*
 * Formats configuration values for console output with credentials hidden and length capped.
 * `text` turns control characters into spaces, masks URL user-info, replaces query strings and
 * fragments, and truncates. `settings` walks maps and iterables recursively, redacts values whose
 * keys look sensitive, routes leaves through `text`, and caps the final string.
 */
package com.solletor.startup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class StartupDisplay {
    private static final Pattern SECRET = Pattern.compile("(?i).*(password|passwd|secret|token|credential|authorization|api[-_.]?key|private[-_.]?key|jaas|cookie).*"), URL_CREDENTIALS = Pattern.compile("(://)[^/@\\s]+@"), URL_QUERY = Pattern.compile("(\\w+://[^\\s?#]+)[?#]\\S*");

    private StartupDisplay() {
    }

    static String text(Object value) {
        // Null prints as "not configured", and newlines become spaces so a value cannot start an
        // extra console line.
        String text = String.valueOf(value == null ? "not configured" : value).replaceAll("[\\p{Cntrl}]", " ");
        text = URL_CREDENTIALS.matcher(text).replaceAll("$1<redacted>@");
        text = URL_QUERY.matcher(text).replaceAll("$1?<redacted>");
        return bounded(text);
    }

    static String settings(Map<String, ?> values) {
        return bounded(String.valueOf(sanitize(values, 0)));
    }

    private static String bounded(String text) {
        // Longer text keeps 497 characters plus "...", so output never exceeds 500 characters.
        return text.length() > 500 ? text.substring(0, 497) + "..." : text;
    }

    private static Object sanitize(Object value, int depth) {
        // Levels 0 to 8 are expanded and anything deeper becomes "...", which also stops
        // self-referencing collections.
        if (depth > 8) {
            return "...";
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            // The raw key is tested for secrecy while the stored key is sanitised; sanitised keys
            // that coincide overwrite earlier entries, and insertion order is kept.
            map.forEach((key, item) -> result.put(text(key), SECRET.matcher(String.valueOf(key)).matches() ? "<redacted>" : sanitize(item, depth + 1)));
            return result;
        }
        if (value instanceof Iterable<?> items) {
            List<Object> result = new ArrayList<>();
            items.forEach(item -> result.add(sanitize(item, depth + 1)));
            return result;
        }
        // Non-collection leaves, including nested ones, are each bounded separately by `text`.
        return text(value);
    }
}
