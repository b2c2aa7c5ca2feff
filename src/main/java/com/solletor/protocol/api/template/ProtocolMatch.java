/*
 * Result of matching a message against a prepared template: a matched flag plus captured
 * variables, with one shared no-match instance and factories for both outcomes.
 */
package com.solletor.protocol.api.template;

import java.util.Map;

public record ProtocolMatch(boolean matched, Map<String, String> variables) {
    private static final ProtocolMatch NO_MATCH = new ProtocolMatch(false, Map.of());

    public ProtocolMatch {
        // A null map becomes empty and any other map is copied, so later changes to the caller's
        // map never reach the record.
        variables = variables == null ? Map.of() : Map.copyOf(variables);
    }

    public static ProtocolMatch match() {
        return new ProtocolMatch(true, Map.of());
    }

    public static ProtocolMatch match(Map<String, String> variables) {
        return new ProtocolMatch(true, variables);
    }

    public static ProtocolMatch noMatch() {
        return NO_MATCH;
    }
}
