package com.solletor.template.service.extractors;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonBodyValueExtractorTest {

    private final JsonBodyValueExtractor extractor = new JsonBodyValueExtractor(new ObjectMapper());

    @Test
    void flattensNestedObjectsAndArraysIntoDottedPaths() {
        String body = "{\"customer\":{\"id\":\"703\"},\"items\":[{\"sku\":\"a\",\"qty\":2}],\"note\":null}";

        assertThat(extractor.supports("application/json", body)).isTrue();
        assertThat(extractor.extract(body)).containsExactly(
                Map.entry("customer.id", "703"),
                Map.entry("items.0.sku", "a"),
                Map.entry("items.0.qty", "2"));
    }

    @Test
    void doesNotSupportNonJsonBodies() {
        assertThat(extractor.supports("text/plain", "order 7 is ready")).isFalse();
        assertThat(extractor.supports("application/json", null)).isFalse();
    }
}
