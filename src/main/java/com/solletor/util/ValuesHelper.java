package com.solletor.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ValuesHelper {

    // Compiled once; matches regex metacharacters.
    private static final Pattern REGEX_META_CHARS = Pattern.compile("[\\\\.^$|?*+()\\[\\]{}]");

    public static Set<String> trimAndDeduplicateValues(List<String> values, String prefix, String suffix) {
        // Fast path: no prefix or suffix to trim, skip all per-element work.
        if ((suffix == null || suffix.isEmpty()) && (prefix == null || prefix.isEmpty())) {
            // The result is an unordered set, so both duplicates and the input order are lost.
            return new HashSet<>(values);
        }

        List<String> trimmedValues = values;

        if (prefix != null && !prefix.isEmpty()) {
            // \Q...\E makes the prefix literal. The ^ anchor removes at most one leading
            // occurrence.
            final String localPrefix = "^\\Q" + prefix + "\\E";
            trimmedValues = trimmedValues.stream()
                    .map(v -> v.replaceAll(localPrefix, ""))
                    .toList();
        }

        if (suffix != null && !suffix.isEmpty()) {
            // The $ anchor removes at most one trailing occurrence.
            final String localSuffix = "\\Q" + suffix + "\\E$";
            // Values must not be null once a prefix or suffix is given.
            trimmedValues = trimmedValues.stream()
                    .map(v -> v.replaceAll(localSuffix, ""))
                    .toList();
        }

        return new HashSet<>(trimmedValues);
    }

    /**
     * Returns {@code true} if the value contains characters that hold special meaning in a Java {@link Pattern}
     * and must therefore be escaped before being embedded in a regex pattern via {@link Pattern#quote}.
     */
    public static boolean containsRegexSymbols(String value) {
        // A null or empty value returns false.
        if (value == null || value.isEmpty()) return false;
        return REGEX_META_CHARS.matcher(value).find();
    }
}
