/*
 * Describes the HTTP protocol to the host and turns each HTTP template into a matcher. prepare
 * reads the template's request block once (method, path regex, extra matchers) and returns an
 * object whose routing key and match test reuse those compiled values. routingKeys produces the
 * keys for an incoming request in the same "METHOD|segment" form as the template keys, from most
 * specific to fully wildcard. Matching checks the method, then the whole path, then the extra
 * matchers, and never captures variables.
 */
package com.solletor.protocol.builtin.http;

import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.solletor.protocol.api.metadata.ProtocolCapability;
import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.api.metadata.ProtocolTemplateDefinition;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.template.PreparedProtocolTemplate;
import com.solletor.protocol.api.template.ProtocolMatch;
import com.solletor.protocol.api.template.ProtocolTemplateView;
import com.solletor.protocol.builtin.ProtocolMatcherSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Core-managed HTTP protocol plugin.
 */
@Component
public class HttpProtocolPlugin implements ProtocolPlugin {

    private static final ProtocolDescriptor DESCRIPTOR = new ProtocolDescriptor(
            "http",
            "HTTP",
            "1.0",
            API_VERSION,
            Set.of(ProtocolCapability.CORE_MANAGED_CONNECTOR,
                    ProtocolCapability.REQUEST_RESPONSE,
                    ProtocolCapability.CALLBACKS,
                    ProtocolCapability.CORRELATION,
                    ProtocolCapability.CONNECTION_ORIENTED));

    @Override
    public ProtocolDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public ProtocolMessageDefinition message() {
        // Map keys are the names used in message paths; "header" reads from the "headers" source,
        // and only the body gets a JSON decoder and is marked raw.
        Map<String, ProtocolMessageDefinition.Field> fields = new LinkedHashMap<>();
        fields.put("method", messageField("method", "string", null, false));
        fields.put("path", messageField("path", "string", null, false));
        fields.put("url", messageField("url", "string", null, false));
        fields.put("query", messageField("query", "query-string", null, false));
        fields.put("header", messageField("headers", "map", null, false));
        fields.put("body", messageField("body", "text", List.of("json"), true));
        return new ProtocolMessageDefinition(fields);
    }

    @Override
    public ProtocolTemplateDefinition templateDefinition() {
        Map<String, ProtocolTemplateDefinition.Field> response = new LinkedHashMap<>();
        response.put("status", new ProtocolTemplateDefinition.Field(
                "Status", "integer", true,
                "HTTP response status", List.of()));
        response.put("headers", new ProtocolTemplateDefinition.Field(
                "Headers", "map", false, null, List.of()));
        response.put("body", ProtocolTemplateDefinition.Field.text(
                "Body", false, "Response body template"));
        // Callback fields mirror the response shape but add a method and a URL; of these, only the
        // URL is built with true in its flag argument.
        Map<String, ProtocolTemplateDefinition.Field> callback = new LinkedHashMap<>();
        callback.put("method", ProtocolTemplateDefinition.Field.text(
                "Method", false, "Callback HTTP method"));
        callback.put("url", ProtocolTemplateDefinition.Field.text(
                "URL", true, "Callback destination"));
        callback.put("headers", new ProtocolTemplateDefinition.Field(
                "Headers", "map", false, null, List.of()));
        callback.put("body", ProtocolTemplateDefinition.Field.text(
                "Body", false, "Callback body template"));
        return new ProtocolTemplateDefinition(response, callback);
    }

    @Override
    public ProtocolExecutionProfile executionProfile() {
        return ProtocolExecutionProfile.concurrent();
    }

    @Override
    public PreparedProtocolTemplate prepare(ProtocolTemplateView template) {
        // Everything derived from the template is computed once here and captured by the returned
        // object, so each match reuses the compiled pattern and matcher set.
        JsonNode request = template.request();
        // An absent or "ANY" method becomes "*", which accepts every request method.
        String method = ProtocolMatcherSupport.normalizeMethod(
                ProtocolMatcherSupport.text(request.get("method")));
        String pathRegexText = ProtocolMatcherSupport.text(request.get("pathRegex"));
        Pattern pathRegex = ProtocolMatcherSupport.optionalPattern(request.get("pathRegex"));
        ProtocolMatcherSet matchers = ProtocolMatcherSet.compile(request.get("matchers"));
        // The route key uses the raw regex text: method "get" with pathRegex "^/orders/\\d+" gives
        // "GET|orders", and no pathRegex gives "GET|*".
        String routeKey = method + "|" + ProtocolMatcherSupport.firstRegexPathSegment(pathRegexText);
        return new PreparedProtocolTemplate() {
            @Override
            public String routingKey() {
                return routeKey;
            }

            @Override
            public ProtocolMatch match(ProtocolMessageView message) {
                String actualMethod = ProtocolMatcherSupport.normalizeMethod(
                        message.text("request.method").orElse(null));
                // A wildcard method skips this check; otherwise the request method, normalized the
                // same way, must equal it exactly.
                if (!"*".equals(method) && !method.equals(actualMethod)) {
                    return ProtocolMatch.noMatch();
                }
                if (pathRegex != null) {
                    // matches() requires the regex to cover the whole path, and a request without
                    // a path is tested as an empty string.
                    String path = message.text("request.path").orElse("");
                    if (!pathRegex.matcher(path).matches()) {
                        return ProtocolMatch.noMatch();
                    }
                }
                // Reached only after the method and path checks pass; a successful match carries
                // no variables.
                return matchers.matches(message)
                        ? ProtocolMatch.match()
                        : ProtocolMatch.noMatch();
            }
        };
    }

    @Override
    public List<String> routingKeys(ProtocolMessageView request) {
        String method = ProtocolMatcherSupport.normalizeMethod(
                request.text("request.method").orElse(null));
        // A missing path defaults to "/", whose first segment is "*".
        String segment = ProtocolMatcherSupport.firstPathSegment(
                request.text("request.path").orElse("/"));
        // Keys run from most to least specific, and the set drops duplicates: POST /orders/9
        // yields POST|orders, POST|*, *|orders, *|*, while the same path with no method yields
        // only *|orders and *|*.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        keys.add(method + "|" + segment);
        keys.add(method + "|*");
        keys.add("*|" + segment);
        keys.add("*|*");
        return List.copyOf(keys);
    }

    private ProtocolMessageDefinition.Field messageField(
            String from, String type, List<String> decoders, boolean raw) {
        // Fills the remaining constructor slots with null and true for every message field.
        return new ProtocolMessageDefinition.Field(from, type, null, true, raw, decoders);
    }
}
