package com.solletor.template.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.solletor.config.CorrelationStoreProperties;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateRendererTest {

    private final CorrelationStore store = new CorrelationStore(properties());
    private final TemplateRenderer renderer = new TemplateRenderer(new TemplateFunctionService(store));

    @Test
    void replacesKnownNamesAndKeepsUnknownOnes() {
        assertThat(renderer.render("id={{ id }}, x={{missing}}", Map.of("id", "42")))
                .isEqualTo("id=42, x={{missing}}");
        assertThat(renderer.render(Map.of("X-Id", "{{id}}"), Map.of("id", "42"))).containsEntry("X-Id", "42");
    }

    @Test
    void putThenGetGoThroughTheCorrelationStore() {
        Map<String, String> variables = Map.of("orderId", "7", "state", "ready");

        assertThat(renderer.render("{{put(\"orders\", orderId, state)}}ok", variables)).isEqualTo("ok");
        assertThat(store.get("orders", "7")).isEqualTo("ready");
        assertThat(renderer.render("{{get(\"orders\", orderId)}}", Map.of("orderId", "7"))).isEqualTo("ready");
    }

    @Test
    void singleQuotedArgumentKeepsItsComma() {
        assertThat(renderer.render("{{put('orders', orderId, 'a,b')}}", Map.of("orderId", "8"))).isEmpty();
        assertThat(store.get("orders", "8")).isEqualTo("a,b");
    }

    @Test
    void returnsTheSameInstanceWithoutPlaceholders() {
        String body = new String("{\"plain\":true}");

        assertThat(renderer.render(body, Map.of("plain", "x"))).isSameAs(body);
        assertThat(renderer.render((String) null, Map.of())).isNull();
    }

    private static CorrelationStoreProperties properties() {
        CorrelationStoreProperties properties = new CorrelationStoreProperties();
        properties.setMinCachedLength(128);
        properties.setCacheRetentionSec(600);
        return properties;
    }
}
