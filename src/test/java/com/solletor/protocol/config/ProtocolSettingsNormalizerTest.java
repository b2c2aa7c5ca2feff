package com.solletor.protocol.config;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class ProtocolSettingsNormalizerTest {

    @Test
    void turnsBinderIndexMapsBackIntoListsRecursively() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("read-buffer-bytes", 4096);
        settings.put("tags", Map.of("1", "b", "0", "a"));
        settings.put("routes", Map.of("0", Map.of("path", "/x", "ports", Map.of("0", 1))));
        settings.put("labels", Map.of("10", "ten"));
        settings.put("gone", null);

        assertThat(ProtocolSettingsNormalizer.normalize(settings)).isEqualTo(Map.of(
                "read-buffer-bytes", 4096,
                "tags", List.of("a", "b"),
                "routes", List.of(Map.of("path", "/x", "ports", List.of(1))),
                "labels", Map.of("10", "ten")));
        assertThat(ProtocolSettingsNormalizer.normalize(null)).isEmpty();
    }
}
