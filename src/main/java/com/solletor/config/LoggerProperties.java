package com.solletor.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

@Configuration
@ConfigurationProperties(prefix = "solletor.logger")
@Getter
@Setter
public class LoggerProperties {

    @Value("${dir:logs}")
    private String logDir;

    @Value("${queue-capacity:1000}")
    private int logQueueCapacity;
    @Value("${buffer-size:1000}")
    private int logBufferSize;
    @Value("${enabled:false}")
    private boolean enabled;
    private boolean logUnmatchedAndProxied = true;
    private volatile int maxPayloadSize = 0;
    private DataSize maxFileSize = DataSize.ofMegabytes(10L);
    private int maxFiles = 10;
    private int batchSize = 64;
    private long flushIntervalMs = 100L;

    public void setMaxPayloadSize(int maxPayloadSize) {
        if (maxPayloadSize < 0) {
            throw new IllegalArgumentException("Maximum payload size must be non-negative");
        }
        this.maxPayloadSize = maxPayloadSize;
    }

}
