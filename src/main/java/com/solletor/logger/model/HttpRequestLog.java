package com.solletor.logger.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded HTTP request. Its property names match {@code HttpMockRequest}, which reads the same JSON.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpRequestLog implements RequestLog {

    private String protocol;
    private String method;
    private String url;
    private String mockPath;
    private String query;
    private Map<String, String> headers;
    private String body;
    private String originalUrl;
    private Long size;

    public HttpRequestLog(String protocol, String method, String url, String mockPath, String query,
                          Map<String, String> headers, String body, String originalUrl) {
        this(protocol, method, url, mockPath, query, headers, body, originalUrl, null);
    }
}
