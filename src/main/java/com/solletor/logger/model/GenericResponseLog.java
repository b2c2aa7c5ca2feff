package com.solletor.logger.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded plugin protocol response; the rendered message is written as {@code fields}.
 * Read for any {@code protocol} other than http and kafka, which keeps the plugin's id.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GenericResponseLog implements ResponseLog {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String protocol;
    private String endpoint;
    private String messageType;
    private JsonNode fields;
    private Integer responseNumber;
    private Integer responseCount;
    private long totalTimeMs;
    private Long size;

    public GenericResponseLog(String protocol, String endpoint, String messageType, JsonNode message, long totalTimeMs) {
        this(protocol, endpoint, messageType, message, null, null, totalTimeMs, null);
    }

    public GenericResponseLog(String protocol, String endpoint, String messageType, JsonNode message,
                              Integer responseNumber, Integer responseCount, long totalTimeMs) {
        this(protocol, endpoint, messageType, message, responseNumber, responseCount, totalTimeMs, null);
    }

    /** The stored message (a JSON object) as a map, or null when there is none. */
    public Map<String, Object> protocolFields() {
        return fields == null || !fields.isObject() ? null
                : MAPPER.convertValue(fields, new TypeReference<LinkedHashMap<String, Object>>() { });
    }
}
