/*
 * Exposes an HTTP mock request as named values: fixed aliases map to whole request fields, and
 * prefixed keys reach single headers, JSON body paths, query parameters and path segments. Keys
 * are matched case-insensitively, the part after a prefix keeps its case, and any null result
 * comes back as an empty Optional.
 */
package com.solletor.protocol.builtin.http;

import com.solletor.mock.model.HttpMockRequest;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.builtin.JsonMessageValueReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * HTTP request view for the default endpoint.
 */
public final class HttpProtocolMessageView implements ProtocolMessageView {

    private final HttpMockRequest request;
    private final JsonMessageValueReader bodyReader;

    public HttpProtocolMessageView(HttpMockRequest request, ObjectMapper objectMapper) {
        this.request = request;
        // Built once per view from the request body, so every body lookup on this view goes
        // through the same reader.
        bodyReader = new JsonMessageValueReader(objectMapper, request.getBody());
    }

    @Override
    public String protocol() {
        return "http";
    }

    @Override
    public Optional<Object> value(String path) {
        if (path == null) {
            return Optional.empty();
        }
        String normalized = path.trim();
        // Only exact aliases are matched here, after trimming and lower-casing; other keys go on
        // with their original case, which matters because query names and body paths are compared
        // as given.
        Object value = switch (normalized.toLowerCase()) {
            case "method", "request.method" -> request.getMethod();
            case "path", "request.path" -> request.getPath();
            case "url", "request.url" -> request.getUrl();
            case "query", "request.query" -> request.getQuery();
            case "body", "request.body" -> request.getBody();
            case "contenttype", "content-type", "request.contenttype", "request.content-type" ->
                    request.getContentType();
            case "endpoint", "request.endpoint" -> "default";
            default -> resolveStructured(normalized);
        };
        return Optional.ofNullable(value);
    }

    private Object resolveStructured(String path) {
        // Prefix families are tried in a fixed order (headers, "header:", body, query, path
        // segment), so the first that fits wins; for example "Headers.X-Id" is a header lookup,
        // and a key fitting none returns null.
        String headerName = suffix(path,
                "request.header.",
                "request.headers.",
                "headers.");
        if (headerName != null) {
            return headerValue(headerName);
        }
        if (path.regionMatches(true, 0, "header:", 0, 7)) {
            return headerValue(path.substring(7).trim());
        }
        String bodyPath = suffix(path, "request.body.", "body.");
        if (bodyPath != null) {
            return bodyReader.read(bodyPath);
        }
        String queryName = suffix(path, "request.query.", "query.");
        if (queryName != null) {
            return queryValue(queryName);
        }
        // The dotted prefix is tried first so "request.path.segment.1" leaves "1" rather than
        // ".1".
        String segment = suffix(path, "request.path.segment.", "request.path.segment");
        return segment == null ? null : pathSegment(segment);
    }

    private String queryValue(String name) {
        if (request.getQuery() == null) {
            return null;
        }
        // Pairs are split raw with no URL decoding; the first pair whose name matches exactly
        // wins, and a bare name such as "b" in "a=1&b" yields an empty string.
        for (String pair : request.getQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) {
                return parts.length == 1 ? "" : parts[1];
            }
        }
        return null;
    }

    private String pathSegment(String indexText) {
        try {
            // Empty pieces are dropped, so "/orders//42/" gives ["orders", "42"] and index 1
            // yields "42"; a non-numeric or out-of-range index yields null.
            String[] segments = Arrays.stream(request.getPath().split("/"))
                    .filter(value -> !value.isBlank())
                    .toArray(String[]::new);
            int index = Integer.parseInt(indexText);
            return index >= 0 && index < segments.length ? segments[index] : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private String headerValue(String name) {
        Map<String, String> headers = request.getHeaders();
        if (headers == null) {
            return null;
        }
        // Header names are compared case-insensitively in a linear scan, returning the value of
        // the first entry that matches.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String suffix(String value, String... prefixes) {
        for (String prefix : prefixes) {
            if (value.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return value.substring(prefix.length());
            }
        }
        return null;
    }
}
