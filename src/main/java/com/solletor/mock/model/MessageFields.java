package com.solletor.mock.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered name → value bag of a mock message with typed readers.
 * <p>
 * Every key is written to and read from JSON as a field of its own.
 */
public class MessageFields {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public MessageFields() {
    }

    public MessageFields(Map<String, ?> fields) {
        if (fields != null) {
            this.fields.putAll(fields);
        }
    }

    @JsonAnySetter
    public void put(String name, Object value) {
        fields.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    /** Text of a field: a textual JsonNode gives its text, other JsonNodes their JSON; null when absent. */
    public String text(String name) {
        return textValue(fields.get(name));
    }

    public Integer integer(String name) {
        Long value = longValue(name);
        return value == null ? null : Math.toIntExact(value);
    }

    public int integer(String name, int defaultValue) {
        Integer value = integer(name);
        return value == null ? defaultValue : value;
    }

    public Long longValue(String name) {
        return numberValue(fields.get(name));
    }

    /** A new String → String map of a Map or object JsonNode field; never null. */
    public Map<String, String> stringMap(String name) {
        return stringMapValue(fields.get(name));
    }

    /** Number, numeric JsonNode or numeric text as Long, else null. */
    public static Long numberValue(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof JsonNode node && node.isNumber()) {
            return node.longValue();
        }
        String text = value instanceof JsonNode || value instanceof CharSequence ? textValue(value) : null;
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** A Map or object JsonNode as a new String → String map; anything else gives an empty map. */
    public static Map<String, String> stringMapValue(Object value) {
        Map<String, String> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, item) -> result.put(String.valueOf(key), textValue(item)));
        } else if (value instanceof JsonNode node && node.isObject()) {
            node.properties().forEach(entry -> result.put(entry.getKey(), textValue(entry.getValue())));
        }
        return result;
    }

    private static String textValue(Object value) {
        if (value instanceof JsonNode node) {
            return node.isNull() || node.isMissingNode() ? null
                    : node.isTextual() ? node.textValue() : node.toString();
        }
        return value == null ? null : value.toString();
    }
}
