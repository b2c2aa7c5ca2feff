package com.solletor.protocol.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cleans instance settings bound by Spring: index maps ({@code {0=a, 1=b}}, how the binder stores a YAML list
 * under {@code Map<String, Object>}) become lists again, recursively. Keys stay as written; nulls are dropped.
 */
final class ProtocolSettingsNormalizer {

    private ProtocolSettingsNormalizer() {
    }

    static Map<String, Object> normalize(Map<String, Object> settings) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (settings != null) settings.forEach((key, value) -> put(result, key, value));
        return result;
    }

    private static Object value(Object value) {
        if (value instanceof Collection<?> items) {
            List<Object> list = new ArrayList<>();
            items.forEach(item -> put(list, item));
            return list;
        }
        if (!(value instanceof Map<?, ?> map)) return value;
        Object[] indexed = new Object[map.size()];
        boolean list = !map.isEmpty();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            list = list && key.matches("0|[1-9]\\d{0,8}") && Integer.parseInt(key) < indexed.length;
            if (list) indexed[Integer.parseInt(key)] = entry.getValue();
        }
        if (list) return value(Arrays.asList(indexed));
        Map<String, Object> nested = new LinkedHashMap<>();
        map.forEach((key, item) -> put(nested, String.valueOf(key), item));
        return nested;
    }

    private static void put(Map<String, Object> target, String key, Object value) {
        if (value != null) target.put(key, value(value));
    }

    private static void put(List<Object> target, Object value) {
        if (value != null) target.add(value(value));
    }
}
