package com.solletor.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableResolver {

    /**
     * A name is everything between the braces except braces themselves. Spaces are kept, so "{{ a
     * }}" refers to " a ".
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{\\{([^{}]+)}}");

    /**
     * Resolves {@code {{variable}}} references across a logical configuration map.
     * <p>
     * References can be nested across variables and may appear in map values. Unknown references are kept
     * unchanged. Direct circular references (for example {@code a -> {{b}}} and {@code b -> {{a}}}) keep
     * one unresolved reference so processing terminates and the cycle remains visible. Text outside
     * variable references is treated as literal text and is not regex-quoted.
     */
    public static void resolveVariables(Map<String, String> variables) {
        // The memo is shared across all names, so each variable is expanded at most once.
        Map<String, String> resolved = new HashMap<>();
        for (String name : variables.keySet()) {
            // Each top-level name starts with a fresh in-progress set.
            String value = resolve(name, variables, resolved, new HashSet<>());
            // Only existing keys are overwritten, so iterating keySet() stays valid.
            variables.put(name, value);
        }
    }

    private static String resolve(String name, Map<String, String> variables, Map<String, String> resolved,
                                  Set<String> resolving) {
        if (resolved.containsKey(name)) {
            return resolved.get(name);
        }

        String value = variables.get(name);
        if (value == null) {
            return null;
        }

        // A repeated name is re-entry through a cycle, so the reference is returned unexpanded.
        if (!resolving.add(name)) {
            return "{{" + name + "}}";
        }

        Matcher matcher = VARIABLE_PATTERN.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String referencedName = matcher.group(1);
            String replacement;
            if (!variables.containsKey(referencedName)) {
                replacement = matcher.group();
            } else if (resolving.contains(referencedName)) {
                replacement = matcher.group();
            } else {
                // A result memoized while a cycle was open keeps the literal reference, and later
                // lookups reuse it.
                replacement = resolve(referencedName, variables, resolved, resolving);
            }
            // quoteReplacement keeps "$" and "\" in values literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);

        // The name is released after expansion so that later references to it resolve fully.
        resolving.remove(name);
        String resolvedValue = result.toString();
        resolved.put(name, resolvedValue);
        return resolvedValue;
    }
}
