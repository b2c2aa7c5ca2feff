/*
 * Prepares one template for routing. Constraint rules become predicates over message fields, while
 * case-sensitive exact values and literal-only matcher regexes fill a map from which the first
 * configured routing field picks the template's bucket key. keys builds keys of the same
 * "length:field+value" form for each routing field present in a message, then "*". A template
 * bucketed under a field value or under "*" is therefore among the keys computed for a message
 * carrying that value.
 */
package com.solletor.protocol.api.matching;

import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.metadata.ProtocolRoutingDefinition;
import com.solletor.protocol.api.template.PreparedProtocolTemplate;
import com.solletor.protocol.api.template.ProtocolMatch;
import com.solletor.protocol.api.template.ProtocolTemplateView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class ProtocolRoutingPlan {

    private ProtocolRoutingPlan() {
    }

    public static PreparedProtocolTemplate prepare(
            ProtocolRoutingDefinition config,
            ProtocolTemplateView template) {
        ProtocolMatcherSet matchers = ProtocolMatcherSet.compile(template.request().get("matchers"));
        List<Predicate<ProtocolMessageView>> checks = new ArrayList<>();
        Map<String, String> exact = new HashMap<>();
        for (ProtocolRoutingDefinition.Constraint rule : config.constraints()) {
            JsonNode value = template.request().get(rule.template());
            // A constraint whose template value is missing, null or blank adds no check, so any
            // message value passes.
            if (value == null || value.isNull() || value.asText().isBlank()) continue;
            String expected = value.asText();
            // A template value equal to one of the rule's wildcards also adds no check.
            if (rule.wildcards().stream().anyMatch(w ->
                    rule.ignoreCase() ? w.equalsIgnoreCase(expected) : w.equals(expected))) continue;
            if ("regex".equals(rule.type()) || "regex-find".equals(rule.type())) {
                Pattern regex = Pattern.compile(expected, Pattern.DOTALL
                        | (rule.ignoreCase() ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
                // "regex-find" needs the field present and a match anywhere; "regex" needs the
                // whole value to match, reading an absent field as "", so ".*" accepts a message
                // without it.
                if ("regex-find".equals(rule.type())) checks.add(message -> message.text(rule.source()).map(v -> regex.matcher(v).find()).orElse(false));
                else checks.add(message -> regex.matcher(message.text(rule.source()).orElse("")).matches());
            } else {
                checks.add(message -> message.text(rule.source()).map(v ->
                        rule.ignoreCase() ? expected.equalsIgnoreCase(v) : expected.equals(v)).orElse(false));
                // Ignore-case values are left out of the bucket map because keys are compared as
                // exact strings, so "ABC" would miss a bucket stored under "abc".
                if (!rule.ignoreCase()) exact.put(rule.source(), expected);
            }
        }
        JsonNode definitions = template.request().get("matchers");
        if (definitions != null && definitions.isArray()) for (JsonNode matcher : definitions) {
            String source = ProtocolMatcherSet.normalizeLocation(matcher.path("location").asText(null));
            String literal = exactRegex(matcher.path("regex").asText(""));
            // putIfAbsent lets an exact constraint value win over a matcher literal for the same
            // source.
            if (literal != null) exact.putIfAbsent(source, literal);
        }
        String bucket = "*";
        for (String field : config.fields()) {
            // Fields are tried in config.fields() order and the first with an exact value wins;
            // with none the template stays in "*".
            if (exact.containsKey(field)) { bucket = key(field, exact.get(field)); break; }
        }
        String routingKey = bucket;
        return new PreparedProtocolTemplate() {
            @Override public String routingKey() {
                return routingKey;
            }

            @Override public ProtocolMatch match(ProtocolMessageView message) {
                for (Predicate<ProtocolMessageView> check : checks) if (!check.test(message)) return ProtocolMatch.noMatch();
                return matchers.matches(message) ? ProtocolMatch.match() : ProtocolMatch.noMatch();
            }
        };
    }

    public static List<String> keys(ProtocolRoutingDefinition config, ProtocolMessageView request) {
        if (config.fields().isEmpty()) return List.of("*");
        List<String> keys = new ArrayList<>(config.fields().size() + 1);
        for (String field : config.fields()) request.text(field).ifPresent(value -> keys.add(key(field, value)));
        keys.add("*");
        return keys;
    }

    /**
     * The length prefix keeps field and value apart: ("ab","c") gives "2:abc" while ("a","bc")
     * gives "1:abc".
     */
    private static String key(String field, String value) {
        return field.length() + ":" + field + value;
    }

    /**
     * Yields literal text only for \A...\z around a single \Q...\E quote or around text without
     * metacharacters: "\Aorders\z" gives "orders", "\A\Qa.b\E\z" gives "a.b", "\Aa.b\z" gives
     * null.
     */
    private static String exactRegex(String regex) {
        if (!regex.startsWith("\\A") || !regex.endsWith("\\z")) return null;
        String value = regex.substring(2, regex.length() - 2);
        if (value.startsWith("\\Q") && value.endsWith("\\E")) {
            String literal = value.substring(2, value.length() - 2);
            return literal.contains("\\E") ? null : literal;
        }
        return value.chars().anyMatch(c -> "\\.^$|?*+()[]{}".indexOf(c) >= 0) ? null : value;
    }
}
