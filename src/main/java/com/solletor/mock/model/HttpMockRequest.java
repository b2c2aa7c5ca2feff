/*
 * Models an HTTP request for mock matching and works out a normalized path lazily. The URL is
 * either set directly or held as servlet parts, which getUrl assembles into a string on first use.
 * getPath checks sources in order: mockPath, then a plain servlet raw path when originalUrl is
 * unset, then the path parsed from originalUrl or the URL. It caches the result, and every setter
 * that can change it clears the cache. Content type falls back to a Content-Type header matched
 * without regard to case.
 */
package com.solletor.mock.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpMockRequest implements MockRequest {

    /**
     * Matches runs of two or more slashes, which normalizePath collapses to one.
     */
    private static final Pattern REPEATED_SLASHES = Pattern.compile("/{2,}");

    private String protocol;
    private String method;
    private String url;
    private String query;
    private Map<String, String> headers;
    private String body;
    private String contentType;

    private String mockPath;
    private String originalUrl;

    /**
     * Derived value only; no accessors and no JSON property.
     */
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String cachedPath;

    /**
     * Parts of the request target held until getUrl needs a string; not exposed through accessors
     * or JSON.
     */
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ServletTarget servletTarget;

    public HttpMockRequest(String protocol, String method, String url, String query, Map<String, String> headers,
                           String body, String contentType) {
        this.protocol = protocol;
        this.method = method;
        this.url = url;
        this.query = query;
        this.headers = headers;
        this.body = body;
        this.contentType = contentType;
    }

    /**
     * The cache lasts until setUrl, setServletRequestTarget, setMockPath or setOriginalUrl resets
     * it.
     */
    public String getPath() {
        if (cachedPath == null) {
            cachedPath = resolvePath();
        }
        return cachedPath;
    }

    public void setUrl(String url) {
        this.url = url;
        // A URL set directly replaces any servlet target, so getUrl returns this value instead of
        // building one.
        this.servletTarget = null;
        this.cachedPath = null;
    }

    public String getUrl() {
        if (url == null && servletTarget != null) {
            // Built on first access and stored in url, so later calls return the stored string.
            url = servletTarget.url();
        }
        return url;
    }

    public void setServletRequestTarget(String scheme, String host, int port, String rawPath) {
        this.servletTarget = new ServletTarget(scheme, host, port, rawPath);
        // url is cleared so that the next getUrl builds it from these parts.
        this.url = null;
        this.cachedPath = null;
    }

    public void setMockPath(String mockPath) {
        this.mockPath = mockPath;
        this.cachedPath = null;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
        this.cachedPath = null;
    }

    private String resolvePath() {
        if (mockPath != null && !mockPath.isBlank()) {
            return normalizePath(mockPath);
        }
        // The raw servlet path is used directly, without URI parsing, only when it is plain. For
        // example, "/api/v1/items" qualifies, but "/a%20b" contains '%' and falls through to
        // parsing the built URL.
        if ((originalUrl == null || originalUrl.isBlank())
                && servletTarget != null && isPlainServletPath(servletTarget.rawPath())) {
            return normalizePath(servletTarget.rawPath());
        }
        // A non-blank originalUrl takes precedence over the current URL.
        String effectiveUrl = originalUrl != null && !originalUrl.isBlank() ? originalUrl : getUrl();
        if (effectiveUrl == null || effectiveUrl.isBlank()) {
            return "/";
        }
        try {
            String path = URI.create(effectiveUrl).getPath();
            if (path == null || path.isBlank()) {
                return "/";
            }
            return normalizePath(path);
        } catch (Exception ignored) {
            return "/";
        }
    }

    private String normalizePath(String path) {
        String normalized = path.startsWith("/") ? path : "/" + path;
        // The regex runs only when a double slash is present: "a//b///c" becomes "/a/b/c".
        return normalized.indexOf("//") < 0
                ? normalized
                : REPEATED_SLASHES.matcher(normalized).replaceAll("/");
    }

    private boolean isPlainServletPath(String path) {
        // A null path, an empty path or one without a leading slash is never plain.
        if (path == null || !path.startsWith("/")) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            boolean allowed = ch >= 'a' && ch <= 'z'
                    || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9'
                    || "/-._~!$&'()*+,;=:@".indexOf(ch) >= 0;
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    public String getContentType() {
        // An explicit contentType, even an empty one, takes precedence. Otherwise the first header
        // named content-type in any case is used, or "" if there is none.
        if (contentType == null) {
            for (Map.Entry<String, String> entry : (headers == null ? Map.<String, String>of() : headers).entrySet()) {
                if ("content-type".equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
            return "";
        }
        return contentType;
    }

    private record ServletTarget(String scheme, String host, int port, String rawPath) {
        private String url() {
            boolean defaultPort = port < 0
                    || "http".equals(scheme) && port == 80
                    || "https".equals(scheme) && port == 443;
            // A host that contains a colon and has no brackets yet is taken as an IPv6 literal and
            // bracketed: "::1" becomes "[::1]".
            String authority = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
            return scheme + "://" + authority + (defaultPort ? "" : ":" + port) + rawPath;
        }
    }
}
