/*
 * Checks an instance's supplied settings against a JSON schema of per-key rules and keeps the
 * outcome as an immutable map. validate drops null values and returns the rest unchecked when the
 * schema is not an object. Otherwise, for each schema key in turn, it applies the default, the
 * required check, type conversion, range, options and pattern. The accessors read values back as
 * text, int or boolean.
 */
package com.solletor.protocol.api.plugin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProtocolSettings {
    /**
     * Keys absent from the schema keep the supplied value unchanged; schema keys hold the
     * converted Long, Boolean or String.
     */
    private final Map<String, Object> values;

    private ProtocolSettings(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static ProtocolSettings validate(Map<String, ?> supplied, JsonNode schema) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (supplied != null) {
            supplied.forEach((key, value) -> {
                // Dropping nulls makes a null count as missing for defaults and required;
                // otherwise Map.copyOf in the constructor would throw on them.
                if (value != null) result.put(key, value);
            });
        }
        if (schema == null || !schema.isObject()) {
            return new ProtocolSettings(result);
        }

        schema.properties().forEach(entry -> {
            String key = entry.getKey();
            JsonNode rule = entry.getValue();
            Object value = result.get(key);
            if (value == null && rule.hasNonNull("default")) {
                JsonNode fallback = rule.get("default");
                // Defaults convert by JSON kind: true becomes Boolean, 30 becomes 30L, and 1.5
                // becomes the text "1.5", which then passes through the type switch like a
                // supplied value.
                value = fallback.isBoolean() ? fallback.booleanValue()
                        : fallback.isIntegralNumber() ? fallback.longValue()
                        : fallback.asText();
            }
            if (value == null) {
                if (rule.path("required").asBoolean()) throw invalid(key, "is required");
                return;
            }
            // A missing type means string. For example "8080" with type integer becomes 8080L,
            // "TRUE" with type boolean is accepted as true, and "yes" is rejected.
            String type = rule.path("type").asText("string");
            value = switch (type) {
                case "integer" -> {
                    try {
                        yield Long.parseLong(value.toString());
                    } catch (NumberFormatException failure) {
                        throw invalid(key, "must be an integer");
                    }
                }
                case "boolean" -> {
                    if (!Set.of("true", "false").contains(value.toString().toLowerCase(Locale.ROOT)))
                        throw invalid(key, "must be true or false");
                    yield Boolean.parseBoolean(value.toString());
                }
                case "string" -> value.toString();
                default -> throw invalid(key, "has unsupported type " + type);
            };
            // Only integer-typed values reach this check; with min 1 and max 65535, a value of 0
            // is rejected.
            if (value instanceof Long number) {
                if ((rule.has("min") && number < rule.get("min").asLong())
                        || (rule.has("max") && number > rule.get("max").asLong())) {
                    throw invalid(key, "is outside the allowed range");
                }
            }
            // Options are compared as text, so option 5 matches the Long 5 because both read as
            // "5".
            if (rule.has("options")) {
                boolean allowed = false;
                for (JsonNode option : rule.get("options")) {
                    if (option.asText().equals(value.toString())) allowed = true;
                }
                if (!allowed) throw invalid(key, "must be one of " + rule.get("options"));
            }
            // String.matches needs the whole value to match, so pattern "[a-z]+" rejects "abc1".
            if (rule.has("pattern") && !value.toString().matches(rule.get("pattern").asText())) {
                throw invalid(key, "does not match " + rule.get("pattern").asText());
            }
            // Writes back the converted value over the supplied one.
            result.put(key, value);
        });
        return new ProtocolSettings(result);
    }

    private static IllegalArgumentException invalid(String key, String detail) {
        return new IllegalArgumentException("Protocol setting '" + key + "' " + detail);
    }

    public Map<String, Object> values() {
        return values;
    }

    public String text(String name) {
        return Objects.toString(values.get(name), null);
    }

    public int integer(String name) {
        // A missing setting makes Long.parseLong throw NumberFormatException, and a value beyond
        // int range makes toIntExact throw ArithmeticException.
        return Math.toIntExact(Long.parseLong(text(name)));
    }

    public boolean bool(String name) {
        // A missing setting reads as false.
        return Boolean.parseBoolean(text(name));
    }
}
