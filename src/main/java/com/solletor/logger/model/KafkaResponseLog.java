package com.solletor.logger.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded Kafka response record; {@code responseNumber}/{@code responseCount} are null for a single response.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class KafkaResponseLog implements ResponseLog {

    private String protocol;
    private String topic;
    private String key;
    private String body;
    private Map<String, String> headers;
    private Integer responseNumber;
    private Integer responseCount;
    private long totalTimeMs;
    private Long size;

    public KafkaResponseLog(String protocol, String topic, String key, String body, Map<String, String> headers,
                            Integer responseNumber, Integer responseCount, long totalTimeMs) {
        this(protocol, topic, key, body, headers, responseNumber, responseCount, totalTimeMs, null);
    }
}
