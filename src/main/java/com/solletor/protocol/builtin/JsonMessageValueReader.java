package com.solletor.protocol.builtin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads dotted paths ({@code customer.id}, array items by index: {@code items.0.sku}) from a JSON body, the same
 * keys the JSON body extractor produces for {@code request.body.<path>}. The body is parsed once, on first read.
 */
public final class JsonMessageValueReader {

    private final ObjectMapper mapper;
    private final String body;
    private JsonNode root;
    private boolean parsed;

    public JsonMessageValueReader(ObjectMapper mapper, String body) {
        this.mapper = mapper;
        this.body = body;
    }

    /** Scalar value or text, a JsonNode for containers, or null if the body is not JSON or the path is missing. */
    public Object read(String path) {
        JsonNode node = root();
        if (path == null) return null;
        for (String segment : path.split("\\.", -1)) {
            if (node == null) return null;
            node = node.isArray() && segment.matches("\\d{1,9}") ? node.get(Integer.parseInt(segment)) : node.get(segment);
        }
        if (node == null || node.isNull()) return null;
        if (node.isContainerNode()) return node;
        return node.isNumber() ? node.numberValue() : node.isBoolean() ? node.booleanValue() : node.asText();
    }

    private synchronized JsonNode root() {
        if (!parsed) {
            parsed = true;
            try {
                root = body == null || body.isBlank() ? null : mapper.readTree(body);
            } catch (Exception notJson) {
                root = null;
            }
        }
        return root;
    }
}
