/*
 * Holds the routing metadata for a protocol: request field paths used as routing indexes, and
 * constraints that compare a request field with a template value. The constructor copies both
 * lists into immutable lists and rejects any field not under "request.". withMessageFields folds
 * routing-flagged message fields into a new definition, adding each as an index and, unless a
 * constraint already uses that template name, an exact or regex-find constraint.
 */
package com.solletor.protocol.api.metadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public record ProtocolRoutingDefinition(
        List<String> fields,
        List<Constraint> constraints
) {
    public ProtocolRoutingDefinition {
        fields = fields == null ? List.of() : List.copyOf(fields);
        constraints = constraints == null ? List.of() : List.copyOf(constraints);
        for (String field : fields) {
            if (!field.startsWith("request.")) {
                throw new IllegalArgumentException("Routing fields must start with request.: " + field);
            }
        }
    }

    /**
     * Returns a new definition and leaves the receiver unchanged. The LinkedHashSet keeps the
     * existing order and drops repeats, so fields [request.a] plus a routing field "a" still give
     * [request.a] once.
     */
    public ProtocolRoutingDefinition withMessageFields(ProtocolMessageDefinition message) {
        var indexes = new LinkedHashSet<>(fields);
        var rules = new ArrayList<>(constraints);
        message.request().forEach((name, field) -> {
            if (!field.routing()) {
                return;
            }
            String source = "request." + name;
            indexes.add(source);
            // The check is by template name, not source, so an existing constraint with template
            // "id" suppresses the generated one even if its source is a different request path.
            if (rules.stream().noneMatch(rule -> rule.template().equals(name))) {
                rules.add(new Constraint(source, name,
                        field.regex() ? "regex-find" : "exact", false, List.of()));
            }
        });
        return new ProtocolRoutingDefinition(List.copyOf(indexes), rules);
    }

    public record Constraint(
            String source,
            String template,
            String type,
            boolean ignoreCase,
            List<String> wildcards
    ) {
        public Constraint {
            // A source outside "request." or a null or blank template is rejected here, before the
            // type is defaulted.
            if (source == null || !source.startsWith("request.") || template == null || template.isBlank()) {
                throw new IllegalArgumentException("Routing constraint requires source and template");
            }
            // A null type means "exact", so only the three listed names survive construction.
            type = type == null ? "exact" : type;
            if (!List.of("exact", "regex", "regex-find").contains(type)) {
                throw new IllegalArgumentException("Unknown routing constraint type: " + type);
            }
            wildcards = wildcards == null ? List.of() : List.copyOf(wildcards);
        }
    }
}
