/*
 * Exposes a Kafka request, held as MessageFields, to path lookups. value() first matches fixed
 * aliases for topic, key, body, partition, offset, headers and endpoint. Anything else falls
 * through to header-name paths and dotted body paths. The headers map is read once in the
 * constructor and searched case-insensitively. Body paths go to a JSON reader built over the body
 * text at the same time.
 */
package com.solletor.protocol.builtin.kafka;

import com.solletor.mock.model.MessageFields;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.builtin.JsonMessageValueReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class KafkaProtocolMessageView implements ProtocolMessageView {

    private final MessageFields request;
    private final JsonMessageValueReader bodyReader;
    private final Map<String, String> headers;

    public KafkaProtocolMessageView(MessageFields request, ObjectMapper objectMapper) {
        this.request = request;
        // Built once here so that every later body-path lookup reuses the same reader over the
        // same body text.
        this.bodyReader = new JsonMessageValueReader(objectMapper, request.text("body"));
        this.headers = request.stringMap("headers");
    }

    @Override
    public String protocol() {
        return "kafka";
    }

    @Override
    public Long payloadSize() {
        return request.longValue("size");
    }

    @Override
    public Optional<Object> value(String path) {
        if (path == null) {
            return Optional.empty();
        }
        var normalized = path.trim();
        // Only the lowercased copy picks the alias, so " Request.Topic " resolves to the topic.
        // The trimmed original keeps its case for resolveStructured, so body field names after the
        // prefix are not lowercased.
        Object result = switch (normalized.toLowerCase(Locale.ROOT)) {
            case "topic", "request.topic", "kafka.topic" -> request.text("topic");
            case "key", "request.key", "kafka.key" -> request.text("key");
            case "body", "request.body", "kafka.body" -> request.text("body");
            case "partition", "request.partition", "kafka.partition" -> request.integer("partition");
            case "offset", "request.offset", "kafka.offset" -> request.longValue("offset");
            case "headers", "request.headers", "kafka.headers" -> headers;
            // Kafka has no endpoint of its own; EndpointMessageView answers these paths before
            // they reach this view.
            case "endpoint", "request.endpoint" -> "default";
            default -> resolveStructured(normalized);
        };
        // Unknown paths and missing fields both end up as null here and come back as an empty
        // Optional.
        return Optional.ofNullable(result);
    }

    private Object resolveStructured(String path) {
        // The plain "headers" path never gets here because the switch takes it. For example
        // "headers.Trace-Id" yields the name "Trace-Id".
        var headerName = suffix(path, "request.header.", "request.headers.", "headers.");
        if (headerName != null) {
            return headerValue(headerName);
        }
        // The colon form trims the name, so "header: trace-id" looks up "trace-id".
        if (path.regionMatches(true, 0, "header:", 0, 7)) {
            return headerValue(path.substring(7).trim());
        }
        var bodyPath = suffix(path, "request.body.", "body.");
        // A path with no recognised prefix yields null rather than an error.
        return bodyPath == null ? null : bodyReader.read(bodyPath);
    }

    private String headerValue(String name) {
        // Null keys are skipped. If two keys differ only by case, the first one in the map's
        // iteration order wins.
        for (var entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Prefixes are compared ignoring case, and the remainder keeps its original case. The first
     * listed prefix that matches is used, and null means none matched.
     */
    private String suffix(String value, String... prefixes) {
        for (var prefix : prefixes) {
            if (value.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return value.substring(prefix.length());
            }
        }
        return null;
    }
}
