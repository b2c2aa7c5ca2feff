package com.solletor.logger.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solletor.config.JacksonConfig;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class LogEntryTest {

    private final ObjectMapper mapper = new JacksonConfig().objectMapper();

    @Test
    void httpKafkaAndGenericEntriesSurviveAWriteAndARead() throws Exception {
        LogEntry http = LogEntry.of("proxy", null,
                new HttpRequestLog("http", "POST", "http://up/a", "/a", "q=1", Map.of("A", "b"), "{}", "http://me/a", 2L),
                new HttpResponseLog("http", 201, Map.of(), "ok", 3, 5, 2, 2L));
        http.setTags(List.of("t"));
        LogEntry kafka = LogEntry.of("mock", "tpl",
                new KafkaRequestLog("kafka", "in", 1, 7L, "k", "v", Map.of("h", "1"), 1L),
                new KafkaResponseLog("kafka", "out", "k", "r", Map.of(), 1, 2, 0));
        LogEntry generic = LogEntry.of("mock", "tpl",
                new GenericRequestLog("tcp", "main", "ping", Map.of("body", "hi"), 2L),
                new GenericResponseLog("tcp", "main", "ping", mapper.readTree("{\"body\":\"pong\"}"), 4L));

        LogEntry readHttp = roundTrip(http);
        LogEntry readKafka = roundTrip(kafka);
        LogEntry readGeneric = roundTrip(generic);

        assertThat(readHttp.getId()).isEqualTo(http.getId()).isNotEqualTo(http.getExchangeId());
        assertThat(readHttp.getTags()).containsExactly("t");
        assertThat(readHttp.getRequest()).isInstanceOf(HttpRequestLog.class).usingRecursiveComparison().isEqualTo(http.getRequest());
        assertThat(readHttp.getResponse()).usingRecursiveComparison().isEqualTo(http.getResponse());
        assertThat(readKafka.getRequest()).isInstanceOf(KafkaRequestLog.class).usingRecursiveComparison().isEqualTo(kafka.getRequest());
        assertThat(readKafka.getResponse()).isInstanceOf(KafkaResponseLog.class).usingRecursiveComparison().isEqualTo(kafka.getResponse());
        assertThat(readGeneric.getRequest()).isInstanceOf(GenericRequestLog.class).usingRecursiveComparison().isEqualTo(generic.getRequest());
        assertThat(readGeneric.getRequest().getProtocol()).isEqualTo("tcp");
        assertThat(readGeneric.getResponse().getProtocol()).isEqualTo("tcp");
        assertThat(((GenericResponseLog) readGeneric.getResponse()).protocolFields()).containsEntry("body", "pong");
    }

    @Test
    void recordedHttpLineIsReadAsMockInteraction() throws Exception {
        LogEntry entry = LogEntry.of("proxy", null,
                new HttpRequestLog("http", "GET", "http://up/a", "/a/1", "x=1", Map.of("Content-Type", "text/plain"), "", "http://me/a/1", 0L),
                new HttpResponseLog("http", 200, Map.of("Content-Type", "application/json"), "{\"a\":1}", 1, 9, 0));

        MockInteraction interaction = mapper.treeToValue(mapper.readTree(mapper.writeValueAsString(entry)), MockInteraction.class);

        assertThat(interaction.getRequest().getPath()).isEqualTo("/a/1");
        assertThat(interaction.getRequest().getContentType()).isEqualTo("text/plain");
        assertThat(interaction.getResponse().integer("status", 0)).isEqualTo(200);
        assertThat(interaction.getResponse().text("body")).isEqualTo("{\"a\":1}");
        assertThat(interaction.getResponse().longValue("totalTimeMs")).isEqualTo(9L);
    }

    private LogEntry roundTrip(LogEntry entry) throws Exception {
        String json = mapper.writeValueAsString(entry);
        assertThat(json.split("\"protocol\"", -1)).as("protocol once in the request and once in the response: " + json).hasSize(3);
        return mapper.readValue(json, LogEntry.class);
    }
}
