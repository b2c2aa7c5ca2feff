package com.solletor.logger.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded Kafka record consumed (or published by a callback).
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class KafkaRequestLog implements RequestLog {

    private String protocol;
    private String topic;
    private Integer partition;
    private Long offset;
    private String key;
    private String body;
    private Map<String, String> headers;
    private Long size;

    public KafkaRequestLog(String protocol, String topic, Integer partition, Long offset, String key, String body,
                           Map<String, String> headers) {
        this(protocol, topic, partition, offset, key, body, headers, null);
    }
}
