/*
 * Holds a routing result: the matched template, its route variables and its prepared callbacks.
 */
package com.solletor.protocol.runtime;

import com.solletor.template.model.MockTemplate;

import java.util.List;
import java.util.Map;

/** Matched protocol template with its route variables and callbacks. */
public record ProtocolRouteMatch(MockTemplate template, Map<String, String> variables,
                                 List<PreparedProtocolCallback> callbacks) {
    public ProtocolRouteMatch {
        // Null inputs become empty collections, and others are copied immutably; copyOf rejects
        // null keys, values or elements.
        variables = variables == null ? Map.of() : Map.copyOf(variables);
        callbacks = callbacks == null ? List.of() : List.copyOf(callbacks);
    }
}
