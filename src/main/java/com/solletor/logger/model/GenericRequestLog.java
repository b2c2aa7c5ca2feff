package com.solletor.logger.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded plugin protocol message. Read for any {@code protocol} other than http and kafka, which keeps the plugin's id.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GenericRequestLog implements RequestLog {

    private String protocol;
    private String endpoint;
    private String messageType;
    private Map<String, Object> fields;
    private Long size;

    public GenericRequestLog(String protocol, String endpoint, String messageType, Map<String, Object> fields) {
        this(protocol, endpoint, messageType, fields, null);
    }
}
