/*
 * Recursively renders a JSON tree into a new tree in which every textual node has been passed
 * through TemplateRenderer with the given values. Object keys and array order are kept, and every
 * other node is deep-copied, so the result never shares nodes with the input.
 */
package com.solletor.template.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TemplateDocumentRenderer {
    private final ObjectMapper objectMapper;
    private final TemplateRenderer templateRenderer;

    public TemplateDocumentRenderer(ObjectMapper objectMapper, TemplateRenderer templateRenderer) {
        this.objectMapper = objectMapper;
        this.templateRenderer = templateRenderer;
    }

    public JsonNode render(JsonNode node, Map<String, String> values) {
        // Java null passes through as null; a JSON null node is not Java null and reaches the
        // deepCopy at the end.
        if (node == null) return null;
        if (node.isTextual()) {
            return objectMapper.getNodeFactory().textNode(
                    templateRenderer.render(node.textValue(), values));
        }
        if (node.isObject()) {
            ObjectNode result = objectMapper.createObjectNode();
            // Only values are rendered; property names are copied as they are.
            node.properties().forEach(entry -> result.set(
                    entry.getKey(),
                    render(entry.getValue(), values)));
            return result;
        }
        if (node.isArray()) {
            ArrayNode result = objectMapper.createArrayNode();
            node.forEach(child -> result.add(render(child, values)));
            return result;
        }
        // Numbers, booleans, JSON nulls and binary nodes come back unchanged.
        return node.deepCopy();
    }
}
