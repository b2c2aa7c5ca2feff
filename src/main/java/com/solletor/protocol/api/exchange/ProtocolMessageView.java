package com.solletor.protocol.api.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/** One inbound protocol message as seen by routing, matchers, variables and logs. */
public interface ProtocolMessageView {

    /** Protocol id; selects the route index. */
    String protocol();

    /** Value at a message path such as {@code request.<field>}, or empty when absent. */
    Optional<Object> value(String path);

    /** Endpoint (instance id) the message arrived on. */
    default String endpoint() {
        return "default";
    }

    /** Message kind label for generic logs; null when the protocol has none. */
    default String messageType() {
        return null;
    }

    /** String form of {@link #value(String)}: scalars as text, containers as JSON. */
    default Optional<String> text(String path) {
        return value(path).map(value -> value instanceof JsonNode node
                ? node.isContainerNode() ? node.toString() : node.asText()
                : value instanceof Map<?, ?> || value instanceof Collection<?>
                        ? new ObjectMapper().valueToTree(value).toString()
                        : String.valueOf(value));
    }

    /** Undecoded message bytes, when the view keeps them. */
    default Optional<ByteBuffer> raw() {
        return Optional.empty();
    }

    /** Inbound payload size in bytes, or null when unknown. */
    default Long payloadSize() {
        return null;
    }

    /** Fields written to the request log. */
    default Map<String, Object> logFields() {
        return Map.of();
    }
}
