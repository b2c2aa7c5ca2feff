package com.solletor.logger.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solletor.config.JacksonConfig;
import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.LogEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.unit.DataSize;

class AsyncFileRequestResponseLoggerTest {

    private final ObjectMapper mapper = new JacksonConfig().objectMapper();

    @TempDir
    Path dir;

    @Test
    void rollsOverBeforeALineWouldPassTheMaxFileSizeAndKeepsMaxFilesFiles() throws Exception {
        List<LogEntry> entries = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            entries.add(LogEntry.of("proxy", null,
                    new HttpRequestLog("http", "GET", "/r" + i, "/r" + i, null, Map.of(), "", "/r" + i),
                    new HttpResponseLog("http", 200, Map.of(), "ok", 0, 0, 0)));
        }
        int lineBytes = mapper.writeValueAsString(entries.getFirst()).length() + System.lineSeparator().length();
        LoggerProperties properties = new LoggerProperties();
        properties.setLogDir(dir.toString());
        properties.setLogBufferSize(10);
        properties.setLogQueueCapacity(10);
        properties.setMaxFileSize(DataSize.ofBytes(2L * lineBytes + lineBytes / 2));
        properties.setMaxFiles(3);
        AsyncFileRequestResponseLogger logger = new AsyncFileRequestResponseLogger(mapper, null, properties,
                new LogBuffer(properties, mapper), mock(WebSocketEventPublisher.class));
        try {
            for (LogEntry entry : entries) {
                logger.logAndFlush(List.of(entry));
            }
        } finally {
            logger.shutdown();
        }

        assertThat(paths("fstub.log")).containsExactly("/r6");
        assertThat(paths("fstub.1.log")).containsExactly("/r4", "/r5");
        assertThat(paths("fstub.2.log")).containsExactly("/r2", "/r3");
        assertThat(dir.resolve("fstub.3.log")).doesNotExist();
    }

    private List<String> paths(String file) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(file))) {
            paths.add(mapper.readTree(line).path("request").path("url").asText());
        }
        return paths;
    }
}
