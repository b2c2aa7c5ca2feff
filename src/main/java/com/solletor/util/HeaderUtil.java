package com.solletor.util;

import jakarta.servlet.http.HttpServletRequest;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import org.springframework.http.HttpHeaders;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Header handling for proxying and logging.
 */
public final class HeaderUtil {

    private static final Set<String> HOP_BY_HOP = Set.of("connection", "keep-alive", "proxy-authenticate",
            "proxy-authorization", "te", "trailer", "trailers", "transfer-encoding", "upgrade");

    private HeaderUtil() {
    }

    /** All request headers, name → values joined with ", "; never null. */
    public static Map<String, String> extractSerializableRequestHeaders(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (request.getHeaderNames() != null) {
            for (String name : Collections.list(request.getHeaderNames())) {
                headers.put(name, String.join(", ", Collections.list(request.getHeaders(name))));
            }
        }
        return headers;
    }

    /** Browser housekeeping requests the proxy answers with 204 instead of forwarding. */
    public static boolean shouldSkip(String path, String acceptHeader) {
        return path != null && path.endsWith("/favicon.ico");
    }

    /** Copies the client headers to the upstream request, minus {@link #skipRequestHeader(String)}. */
    public static void copyRequestHeaders(HttpServletRequest request, Request.Builder builder) {
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!skipRequestHeader(name)) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    builder.addHeader(name, value);
                }
            }
        }
    }

    /** Host, Content-Length and hop-by-hop headers are not forwarded (case-insensitive). */
    public static boolean skipRequestHeader(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return "host".equals(lower) || "content-length".equals(lower) || HOP_BY_HOP.contains(lower);
    }

    /**
     * Upstream headers to return to the client, minus hop-by-hop and Content-Length. An absolute {@code Location}
     * that points into {@code proxyBaseUrl} is rewritten to this server's scheme://host:port.
     */
    public static HttpHeaders extractResponseHeaders(Response upstream, HttpServletRequest request, String proxyBaseUrl) {
        HttpHeaders result = new HttpHeaders();
        Headers headers = upstream.headers();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            String lower = name.toLowerCase(Locale.ROOT);
            if ("content-length".equals(lower) || HOP_BY_HOP.contains(lower)) {
                continue;
            }
            String value = headers.value(i);
            if ("location".equals(lower)) {
                value = rewriteLocation(value, request, proxyBaseUrl);
            }
            result.add(name, value);
        }
        return result;
    }

    public static Map<String, String> toSerializableHeaders(Headers headers) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            result.merge(headers.name(i), headers.value(i), (first, next) -> first + ", " + next);
        }
        return result;
    }

    public static Map<String, String> toSerializableHeaders(HttpHeaders headers) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            result.put(entry.getKey(), String.join(", ", entry.getValue()));
        }
        return result;
    }

    private static String rewriteLocation(String location, HttpServletRequest request, String proxyBaseUrl) {
        if (proxyBaseUrl == null || proxyBaseUrl.isBlank()) {
            return location;
        }
        String base = proxyBaseUrl.trim().replaceAll("/+$", "");
        if (!location.startsWith(base)
                || location.length() > base.length() && "/?#".indexOf(location.charAt(base.length())) < 0) {
            return location;
        }
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port < 0 || "http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443;
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + location.substring(base.length());
    }
}
