package com.solletor.template.service.extractors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Flattens a JSON object or array into dotted leaf paths, array items by index:
 * {@code {"customer":{"id":"7"},"items":[{"sku":"a"}]}} gives {@code customer.id=7} and {@code items.0.sku=a}.
 * JSON nulls are left out. The content type is not consulted, like the JSON reader of protocol message views.
 */
@Component
@RequiredArgsConstructor
public class JsonBodyValueExtractor implements BodyValueExtractor {

    private final ObjectMapper objectMapper;

    @Override
    public boolean supports(String contentType, String body) {
        if (body == null) {
            return false;
        }
        String trimmed = body.strip();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    @Override
    public Map<String, String> extract(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            flatten("", objectMapper.readTree(body), values);
        } catch (JsonProcessingException exception) {
            return Map.of();
        }
        return values;
    }

    private void flatten(String path, JsonNode node, Map<String, String> values) {
        String prefix = path.isEmpty() ? "" : path + ".";
        if (node.isObject()) {
            node.properties().forEach(field -> flatten(prefix + field.getKey(), field.getValue(), values));
        } else if (node.isArray()) {
            for (int index = 0; index < node.size(); index++) {
                flatten(prefix + index, node.get(index), values);
            }
        } else if (!node.isNull() && !node.isMissingNode() && !path.isEmpty()) {
            values.put(path, node.asText());
        }
    }
}
