/*
 * Builds a ProtocolMessageView from a template's requestSample so matching can run against it.
 * HTTP and Kafka samples are copied into hand-built request objects wrapped in their built-in
 * views. Any other protocol has its fields converted to plain Java values and is turned into a
 * message by the plugin manager. text and headers turn JSON values into strings and are shared
 * with TemplateSampleMatchService.
 */
package com.solletor.template.service;

import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MessageFields;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.builtin.http.HttpProtocolMessageView;
import com.solletor.protocol.builtin.kafka.KafkaProtocolMessageView;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
final class TemplateSampleMessageFactory {

    private TemplateSampleMessageFactory() {
    }

    static ProtocolMessageView create(String protocol, String endpoint, JsonNode sample, ProtocolPluginManager manager,
                                      ObjectMapper mapper) {
        // Case-sensitive comparison, which relies on the caller lowercasing the protocol.
        if ("http".equals(protocol)) {
            HttpMockRequest request = new HttpMockRequest();
            request.setMethod(text(sample.get("method")));
            request.setMockPath(text(sample.get("path")));
            request.setUrl(text(sample.get("url")));
            request.setQuery(text(alias(sample, "queryTemplate", "query")));
            request.setBody(text(alias(sample, "bodyTemplate", "body")));
            request.setHeaders(headers(sample.path("headers")));
            HttpProtocolMessageView view = new HttpProtocolMessageView(request, mapper);
            // Wraps the HTTP view so request.path reports no value when the sample gives neither
            // path nor url, instead of deferring to the view.
            return new ProtocolMessageView() {
                @Override
                public String protocol() {
                    return protocol;
                }

                @Override
                public String endpoint() {
                    return endpoint;
                }

                @Override
                public Optional<Object> value(String path) {
                    if ("request.path".equals(path) && !sample.hasNonNull("path") && !sample.hasNonNull("url")) {
                        return Optional.empty();
                    }
                    return view.value(path);
                }
            };
        }
        if ("kafka".equals(protocol)) {
            MessageFields request = new MessageFields();
            request.put("topic", text(sample.get("topic")));
            request.put("key", text(sample.get("key")));
            request.put("body", text(alias(sample, "bodyTemplate", "body")));
            request.put("headers", headers(sample.path("headers")));
            // Optional numeric fields are added only when present and non-null. Jackson's intValue
            // gives 0 for a non-numeric node.
            if (sample.hasNonNull("partition")) {
                request.put("partition", sample.path("partition").intValue());
            }
            if (sample.hasNonNull("offset")) {
                request.put("offset", sample.path("offset").longValue());
            }
            return new KafkaProtocolMessageView(request, mapper);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        // convertValue maps objects to Maps, arrays to Lists and scalars to their Java values,
        // keeping the sample's key order.
        sample.properties().forEach(entry -> fields.put(entry.getKey(), mapper.convertValue(entry.getValue(), Object.class)));
        // Throws when the manager returns no message for this protocol.
        return manager.replayMessage(protocol, endpoint, fields)
                .orElseThrow(() -> new IllegalArgumentException("Protocol is not available: " + protocol));
    }

    /**
     * has() is true even for an explicit null, so {"bodyTemplate": null, "body": "x"} yields a
     * null node rather than "x".
     */
    private static JsonNode alias(JsonNode sample, String preferred, String fallback) {
        return sample.has(preferred) ? sample.get(preferred) : sample.get(fallback);
    }

    static String text(JsonNode value) {
        // Null and missing give Java null, containers give their compact JSON text, and scalars
        // give asText. For example, {"a":1} gives "{\"a\":1}" and 5 gives "5".
        return value == null || value.isNull() || value.isMissingNode() ? null
                : value.isContainerNode() ? value.toString() : value.asText();
    }

    /**
     * A non-object headers value gives an empty map; a header whose value is JSON null keeps its
     * key with a null value.
     */
    private static Map<String, String> headers(JsonNode value) {
        Map<String, String> result = new LinkedHashMap<>();
        if (value.isObject()) {
            value.properties().forEach(entry -> result.put(entry.getKey(), text(entry.getValue())));
        }
        return result;
    }
}
