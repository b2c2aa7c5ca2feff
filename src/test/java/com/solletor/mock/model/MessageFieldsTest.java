package com.solletor.mock.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class MessageFieldsTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void textGivesTextOfTextualNodesAndJsonOfOtherNodes() throws Exception {
        MessageFields fields = new MessageFields();
        fields.put("key", mapper.readTree("\"k-1\""));
        fields.put("body", mapper.readTree("{\"a\":1}"));
        fields.put("offset", mapper.readTree("\"42\""));
        fields.put("status", 201);

        assertThat(fields.text("key")).isEqualTo("k-1");
        assertThat(fields.text("body")).isEqualTo("{\"a\":1}");
        assertThat(fields.text("status")).isEqualTo("201");
        assertThat(fields.text("missing")).isNull();
        assertThat(fields.longValue("offset")).isEqualTo(42L);
        assertThat(fields.integer("missing", 200)).isEqualTo(200);
    }

    @Test
    void stringMapIsNeverNullAndAcceptsMapsAndObjectNodes() throws Exception {
        MessageFields fields = new MessageFields(Map.of("headers", mapper.readTree("{\"n\":1,\"s\":\"x\"}")));

        assertThat(fields.stringMap("absent")).isEmpty();
        assertThat(fields.stringMap("headers")).containsExactly(Map.entry("n", "1"), Map.entry("s", "x"));
        assertThat(MessageFields.stringMapValue(Map.of("a", 1))).containsExactly(Map.entry("a", "1"));
    }

    @Test
    void everyKeyIsAJsonField() throws Exception {
        MockResponse response = mapper.readValue("{\"status\":404,\"headers\":{\"A\":\"b\"},\"body\":\"x\"}", MockResponse.class);

        assertThat(response.integer("status", 200)).isEqualTo(404);
        assertThat(response.stringMap("headers")).containsEntry("A", "b");
        assertThat(mapper.writeValueAsString(response)).isEqualTo("{\"status\":404,\"headers\":{\"A\":\"b\"},\"body\":\"x\"}");
    }
}
