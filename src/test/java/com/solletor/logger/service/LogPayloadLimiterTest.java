package com.solletor.logger.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solletor.config.JacksonConfig;
import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.GenericResponseLog;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.LogEntry;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LogPayloadLimiterTest {

    private final ObjectMapper mapper = new JacksonConfig().objectMapper();

    @Test
    void cutsBodiesToWholeCodePointsWithinTheByteCapAndKeepsTheSize() {
        LogEntry entry = LogEntry.of("mock", null,
                new HttpRequestLog("http", "POST", "/a", "/a", null, Map.of(), "aé€😀z", "/a", 11L),
                new HttpResponseLog("http", 200, Map.of(), "é€", 0, 0, 0, 5L));

        LogPayloadLimiter.trim(entry, 9, mapper);

        HttpRequestLog request = (HttpRequestLog) entry.getRequest();
        assertThat(request.getBody()).isEqualTo("aé€");
        assertThat(request.getSize()).isEqualTo(11L);
        assertThat(((HttpResponseLog) entry.getResponse()).getBody()).isEqualTo("é€");
    }

    @Test
    void cutsGenericPayloadFieldsOrWrapsTheWholeMessageAsBody() throws Exception {
        LogEntry entry = LogEntry.of("mock", "t",
                new GenericRequestLog("tcp", "main", "ping", Map.of("body", "žžžž", "id", 1)),
                new GenericResponseLog("tcp", "main", "ping", mapper.readTree("{\"text\":\"0123456789\"}"), 0L));

        LogPayloadLimiter.trim(entry, 5, mapper);

        assertThat(((GenericRequestLog) entry.getRequest()).getFields()).containsEntry("body", "žž").containsEntry("id", 1);
        assertThat(((GenericResponseLog) entry.getResponse()).protocolFields()).containsExactly(Map.entry("body", "{\"tex"));
    }
}
