package com.solletor.protocol.api.exchange;

import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.solletor.protocol.api.metadata.ProtocolDefinition;
import com.solletor.protocol.api.metadata.ProtocolDefinitions;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class ConfiguredProtocolMessageViewTest {

    private static final String YAML = """
            apiVersion: 4
            descriptor: { id: demo }
            message:
              request:
                fields:
                  operation: { from: op }
                  count: { from: n, type: integer }
                  body: { type: text, decoders: [json, xml] }
                  query: { from: qs, type: query-string }
                  header: { from: headers, type: map }
                  secret: { log: false }
            """;

    private final ObjectMapper mapper = new ObjectMapper();

    private ProtocolMessageView view(Map<String, ?> raw) throws Exception {
        ProtocolDefinition definition = ProtocolDefinitions.parse(
                new ByteArrayInputStream(YAML.getBytes(StandardCharsets.UTF_8)));
        return new ConfiguredProtocolMessageView(definition, "edge-1", raw, mapper);
    }

    @Test
    void readsFieldsThroughFromAndCoercesPerType() throws Exception {
        ProtocolMessageView view = view(Map.of("op", "PAY", "n", "42"));

        assertThat(view.protocol()).isEqualTo("demo");
        assertThat(view.endpoint()).isEqualTo("edge-1");
        assertThat(view.text("request.operation")).contains("PAY");
        assertThat(view.text("operation")).contains("PAY");
        assertThat(view.value("request.count")).contains(42);
        assertThat(view.value("request.endpoint")).contains("edge-1");
        assertThat(view.value("request.op")).isEmpty();
        assertThat(view.value("request.operation.x")).as("no decoders, no sub-path").isEmpty();
    }

    @Test
    void decodesSubPathsWithJsonXmlQueryAndMap() throws Exception {
        ProtocolMessageView json = view(Map.of("body", "{\"order\":{\"items\":[{\"sku\":\"a-1\"}]}}",
                "qs", "a=1&b=2", "headers", Map.of("X-Trace", "t-9")));
        ProtocolMessageView xml = new ConfiguredProtocolMessageView(
                ProtocolDefinitions.parse(new ByteArrayInputStream(YAML.getBytes(StandardCharsets.UTF_8))),
                "edge-1", from -> from.equals("body") ? "<order><id>7</id></order>" : null, mapper);

        assertThat(json.text("request.body.order.items.0.sku")).contains("a-1");
        assertThat(json.text("request.query.b")).contains("2");
        assertThat(json.text(ProtocolMatcherSet.normalizeLocation("header:x-trace"))).contains("t-9");
        assertThat(xml.text("request.body.order.id")).contains("7");
        assertThat(xml.text("request.body.order.missing")).isEmpty();
    }

    @Test
    void logFieldsAreKeyedByFieldName() throws Exception {
        ProtocolMessageView view = view(Map.of("op", "PAY", "n", 3, "secret", "s"));

        assertThat(view.logFields()).containsExactly(Map.entry("operation", "PAY"), Map.entry("count", 3));
    }
}
