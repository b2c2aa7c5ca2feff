package com.solletor.logger.model;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Recorded HTTP response. Template generation reads it back as a {@code MockResponse}
 * ({@code status}, {@code headers}, {@code body}, {@code totalTimeMs}).
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpResponseLog implements ResponseLog {

    private String protocol;
    private int status;
    private Map<String, String> headers;
    private String body;
    private long upstreamTimeMs;
    private long totalTimeMs;
    private long proxyOverheadMs;
    private Long size;

    public HttpResponseLog(String protocol, int status, Map<String, String> headers, String body,
                           long upstreamTimeMs, long totalTimeMs, long proxyOverheadMs) {
        this(protocol, status, headers, body, upstreamTimeMs, totalTimeMs, proxyOverheadMs, null);
    }
}
