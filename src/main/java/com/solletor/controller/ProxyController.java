/*
 * Handles every request whose first path segment is not an admin or actuator prefix, and answers
 * it in one of two ways. In mock modes it matches the request against a template and renders a
 * canned response. In proxy mode, or on a template miss in proxy-on-miss mode, it forwards the
 * request to an upstream URL through OkHttp. Both branches meet at one point that writes the
 * exchange log and records metrics. The admin endpoints change mode, base URL and targets on the
 * shared FStubProperties, and each proxied request reads those values afresh.
 */
package com.solletor.controller;

import com.solletor.config.FStubProperties;
import com.solletor.config.LoggerProperties;
import com.solletor.config.MetricsProperties;
import com.solletor.config.enums.Mode;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.metrics.ProxyMetricsService;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockResponse;
import com.solletor.mock.service.MockResponseRenderer;
import com.solletor.template.model.MockTemplate;
import com.solletor.util.BodyTextDecoder;
import com.solletor.util.HeaderUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProxyController {

    private static final Logger log = LoggerFactory.getLogger(ProxyController.class);
    /**
     * Used as the outbound body type when the incoming request carries no Content-Type header.
     */
    private static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("application/json");

    private final OkHttpClient okHttpClient;
    private final FStubProperties proxyProperties;
    private final LoggerProperties loggerProperties;
    private final AsyncFileRequestResponseLogger logger;
    private final ProxyMetricsService metricsService;
    private final MockResponseRenderer mockResponseRenderer;
    private final MetricsProperties metricsProperties;

    public ProxyController(OkHttpClient okHttpClient, FStubProperties proxyProperties,
            LoggerProperties loggerProperties, AsyncFileRequestResponseLogger logger, ProxyMetricsService metricsService,
            MockResponseRenderer mockResponseRenderer, MetricsProperties metricsProperties) {
        this.okHttpClient = okHttpClient;
        this.proxyProperties = proxyProperties;
        this.loggerProperties = loggerProperties;
        this.logger = logger;
        this.metricsService = metricsService;
        this.mockResponseRenderer = mockResponseRenderer;
        this.metricsProperties = metricsProperties;
    }

    @RequestMapping(value = "/__admin/status", method = RequestMethod.GET)
    public ResponseEntity<String> status() {
        // Reads the live properties, so the text reflects any mode or URL set earlier through the
        // endpoints below.
        String statusMessage = "SolleTor is running.\n" + "Proxy mode: " + this.proxyProperties.getMode() + "\n" +
                "Logs are being saved to: " + this.loggerProperties.getLogDir() + "\n"
                + "Current proxy target base URL: " + this.proxyProperties.getProxyBaseUrl();
        return ResponseEntity.ok(statusMessage);
    }

    @RequestMapping(value = "/__admin/proxy/mode", method = RequestMethod.POST)
    public ResponseEntity<String> setProxyMode(@RequestParam Mode mode) {
        // Takes effect on the next proxied request, because proxy() reads getMode() on every call.
        // A value that cannot convert to Mode is rejected by Spring before this method runs.
        this.proxyProperties.setMode(mode);
        return ResponseEntity.noContent().build();
    }

    @RequestMapping(value = "/__admin/proxy/mode", method = RequestMethod.GET)
    public ResponseEntity<Mode> getProxyMode() {
        return ResponseEntity.ok(proxyProperties.getMode());
    }

    @RequestMapping(value = "/__admin/proxy/url", method = RequestMethod.POST)
    public ResponseEntity<String> setProxyUrl(@RequestParam String url) {
        // Trimmed so that stray whitespace around the base URL does not end up inside target URLs.
        this.proxyProperties.setProxyBaseUrl(url.trim());
        return ResponseEntity.noContent().build();
    }

    @RequestMapping(value = "/__admin/proxy/url", method = RequestMethod.GET)
    public ResponseEntity<String> getProxyUrl() {
        return ResponseEntity.ok(this.proxyProperties.getProxyBaseUrl());
    }

    @RequestMapping(value = "/__admin/proxy/targets", method = RequestMethod.GET)
    public ResponseEntity<List<FStubProperties.ProxyTarget>> getProxyTargets() {
        return ResponseEntity.ok(this.proxyProperties.getProxyTargets());
    }

    @RequestMapping(value = "/__admin/proxy/targets", method = RequestMethod.POST)
    public ResponseEntity<String> setProxyTargets(@RequestBody List<FStubProperties.ProxyTarget> proxyTargets) {
        try {
            this.proxyProperties.setProxyTargets(proxyTargets);
            return ResponseEntity.noContent().build();
        } catch (IllegalArgumentException exception) {
            // setProxyTargets signals invalid targets with IllegalArgumentException, and its
            // message becomes the 400 body.
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    @RequestMapping(value = "/__admin/proxy/targets/{index}", method = RequestMethod.DELETE)
    public ResponseEntity<Void> deleteProxyTarget(@PathVariable int index) {
        // A false result from removeProxyTarget (no entry at that index) maps to 404.
        return this.proxyProperties.removeProxyTarget(index) ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build();
    }

    /**
     * The negative lookahead only checks the start of the first segment. "/api/users" is handled
     * here, while "/__admin/status" and "/actuatorX/a" are not.
     */
    @RequestMapping("/{path:^(?!__admin|__enterprise|actuator).*$}/**")
    public ResponseEntity<byte[]> proxy(HttpServletRequest request, @RequestBody(required = false) byte[] body)
            throws IOException {
        long totalStartNs = System.nanoTime();
        String exchangeId = null;
        long totalTimeMs = 0;
        long upstreamTimeMs = 0;

        String method = request.getMethod();
        String targetUrl;
        String path = request.getRequestURI();
        String query = request.getQueryString();

        String responseBodyText = null;

        MockTemplate template = null;
        String metricsTargetUrl = "";

        // These defaults, 404 with an empty body and no headers, are what the caller gets in mock
        // mode when no template matches and proxy-on-miss is off.
        int responseCode = HttpServletResponse.SC_NOT_FOUND;
        HttpHeaders responseHeaders = new HttpHeaders();
        byte[] responseBodyBytes = new byte[0];
        byte[] requestBodyBytes = (body != null) ? body : new byte[0];
        // Decoded once, then reused both for template matching and for the request log.
        String requestBodyText = BodyTextDecoder.toPlainText(
                requestBodyBytes,
                request.getContentType(),
                request.getHeader("Content-Encoding")
        );
        boolean shouldProxy = (this.proxyProperties.getMode() == Mode.PROXY);

        // 1. Mock Logic
        // shouldProxy is false here unless the mode is Mode.PROXY
        if (!shouldProxy) {
            targetUrl = path;
            HttpMockRequest mockRequest = new HttpMockRequest("http", request.getMethod(), null, query,
                    HeaderUtil.extractSerializableRequestHeaders(request), requestBodyText, request.getContentType());
            // The mock request is built with a null host, then its scheme, host, port and path are
            // filled in from the servlet request before matching.
            mockRequest.setServletRequestTarget(request.getScheme(), request.getServerName(), request.getServerPort(), path);
            template = this.mockResponseRenderer.getMatchedTemplate(mockRequest);
            if (template != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Matched template: {} for request: {} {}", template.getId(),
                            mockRequest.getMethod(), mockRequest.getPath());
                }
                metricsTargetUrl = template.getPathRegex();
                // An exchange id is created before rendering when logging or callbacks need it, so
                // the rendered response and the later log entry share one id. The logging block
                // below only creates a new id if none exists yet.
                if ((this.loggerProperties.isEnabled() && template.isLoggingEnabled()) || MockResponseRenderer.hasEnabledCallbacks(template)) {
                    exchangeId = LogEntry.newExchangeId();
                }
                MockResponse mockResponse = this.mockResponseRenderer.render(mockRequest, template, exchangeId);
                if (mockResponse == null) mockResponse = new MockResponse(Map.of("status", HttpServletResponse.SC_NOT_FOUND)); // handler missing/declined: 404, empty body
                // Extract headers
                mockResponse.stringMap("headers").forEach((headerName, headerValue) -> responseHeaders.add(headerName, headerValue));
                responseBodyText = mockResponse.text("body");
                if (responseBodyText != null) {
                    // When the template defines a response, that definition encodes the rendered
                    // text. Otherwise the text is sent as UTF-8 bytes.
                    responseBodyBytes = template.getResponse() == null
                            ? responseBodyText.getBytes(StandardCharsets.UTF_8)
                            : template.getResponse().encodeBody(responseBodyText);
                }
                // A mock that sets no status returns 200.
                responseCode = mockResponse.integer("status", HttpServletResponse.SC_OK);
            } else if (this.proxyProperties.getMode() == Mode.PROXY_ON_MISS) {
                // Fall through to proxy only for unmatched requests in proxy-on-miss mode.
                shouldProxy = true;
            }
        }

        // 2. Proxy Logic
        if (shouldProxy) {
            // Skipped requests return 204 straight away, with no log entry and no metrics.
            if (HeaderUtil.shouldSkip(path, request.getHeader("Accept"))) {
                return ResponseEntity.noContent().build();
            }

            // The base URL is resolved per path, so different paths can go to different configured
            // targets.
            String proxyBaseUrl = this.proxyProperties.resolveProxyBaseUrl(path);
            targetUrl = joinTargetUrl(proxyBaseUrl, path);
            metricsTargetUrl = targetUrl;
            if (metricsProperties.getPathReplaceRegexes() != null && !this.metricsProperties.getPathReplaceRegexes().isEmpty()) {
                log.debug("Applying following regexes to URL: {}", this.metricsProperties.getPathReplaceRegexes());
                for (Map.Entry<String, String> entry : this.metricsProperties.getPathReplaceRegexes().entrySet()) {
                    log.debug("Applying regex: {} -> {} to URL: {}", entry.getKey(), entry.getValue(), metricsTargetUrl);
                    metricsTargetUrl = metricsTargetUrl.replaceAll(entry.getKey(), entry.getValue());
                }
                log.debug("Applied path replace regexes, final metrics target URL: {}", metricsTargetUrl);
            }

            String targetUrlWithQuery = targetUrl + (query != null ? "?" + query : "");

            Request.Builder okRequestBuilder = new Request.Builder().url(targetUrlWithQuery);
            HeaderUtil.copyRequestHeaders(request, okRequestBuilder);

            okhttp3.RequestBody requestBody = buildRequestBody(request, requestBodyBytes);
            // OkHttp rejects a body on GET and HEAD, so the listed methods go out without one. All
            // other methods always get a body, empty when the client sent none.
            okRequestBuilder.method(method, permitsRequestBody(method) ? requestBody : null);

            // --- Perform External Call ---
            long upstreamStartNs = System.nanoTime();
            // try-with-resources closes the upstream response and releases its connection once the
            // body has been read.
            try (Response upstreamResponse = okHttpClient.newCall(okRequestBuilder.build()).execute()) {
                upstreamTimeMs = (System.nanoTime() - upstreamStartNs) / 1_000_000;
                // The whole upstream body is buffered in memory, because it is both returned and
                // decoded for the log.
                responseBodyBytes = (upstreamResponse.body() != null) ? upstreamResponse.body().bytes() : new byte[0];
                responseHeaders.addAll(HeaderUtil.extractResponseHeaders(upstreamResponse, request, proxyBaseUrl));
                responseBodyText = BodyTextDecoder.toPlainText(
                        responseBodyBytes,
                        upstreamResponse.header("Content-Type"),
                        upstreamResponse.header("Content-Encoding")
                );
                responseCode = upstreamResponse.code();
                totalTimeMs = (System.nanoTime() - totalStartNs) / 1_000_000;
            } catch (Exception e) {
                log.debug("Exception during proxying request to upstream: {}", e.getMessage());
                responseCode = HttpServletResponse.SC_BAD_GATEWAY;
                metricsService.recordException(method, metricsTargetUrl, e.getClass().getSimpleName(), "upstream");
            }
        } else {
            targetUrl = path;
        }

        // --- Logging & Metrics (Central Point) ---
        if (!shouldProxy) {
            // Without an upstream call, upstream time is set equal to total time. The metrics call
            // then reports the full handling time, and the logged overhead comes out as zero.
            totalTimeMs = (System.nanoTime() - totalStartNs) / 1_000_000;
            upstreamTimeMs = totalTimeMs;
        } else {
            metricsService.recordProxyOverhead(totalTimeMs - upstreamTimeMs);
        }
        // Proxied requests never have a template, because a match keeps shouldProxy false. Their
        // logging therefore depends on the unmatched-and-proxied flag, while matched mocks follow
        // the template's own flag.
        boolean shouldWriteLog = this.loggerProperties.isEnabled()
                && (template == null ? this.loggerProperties.isLogUnmatchedAndProxied() : template.isLoggingEnabled());
        if (shouldWriteLog) {
            if (exchangeId == null) {
                exchangeId = LogEntry.newExchangeId();
            }
            // Unmatched requests answered locally are also labelled "mock".
            logger.log(exchangeId, shouldProxy ? "proxy" : "mock",
                    template == null ? null : template.getId(),
                    new HttpRequestLog("http", method, targetUrl, path, query, HeaderUtil.extractSerializableRequestHeaders(request), requestBodyText, request.getRequestURL().toString(), (long) requestBodyBytes.length),
                    new HttpResponseLog("http", responseCode, HeaderUtil.toSerializableHeaders(responseHeaders),
                            responseBodyText, upstreamTimeMs, (System.nanoTime() - totalStartNs) / 1_000_000, totalTimeMs - upstreamTimeMs,
                            !"HEAD".equalsIgnoreCase(method) && responseCode >= 200 && responseCode != 204 && responseCode != 205 && responseCode != 304
                                    ? (long) responseBodyBytes.length : 0L));
        }

        // The metrics label is the template's path regex for a mock, the rewritten URL for a
        // proxied call, and "" for an unmatched mock-mode request.
        metricsService.recordCall(method, metricsTargetUrl, responseCode, upstreamTimeMs, shouldProxy ? "upstream" : "mock");

        return ResponseEntity.status(responseCode)
                .headers(responseHeaders)
                .body(responseBodyBytes);
    }

    private okhttp3.RequestBody buildRequestBody(HttpServletRequest request, byte[] body) {
        String contentType = request.getContentType();
        // OkHttp's MediaType.parse returns null for a malformed header, and create still accepts a
        // null type.
        MediaType mediaType = (contentType != null)
                ? MediaType.parse(contentType)
                : DEFAULT_MEDIA_TYPE;
        return okhttp3.RequestBody.create(body, mediaType);
    }

    private boolean permitsRequestBody(String method) {
        return !"GET".equalsIgnoreCase(method)
                && !"HEAD".equalsIgnoreCase(method)
                && !"DELETE".equalsIgnoreCase(method)
                && !"OPTIONS".equalsIgnoreCase(method)
                && !"TRACE".equalsIgnoreCase(method);
    }

    private String joinTargetUrl(String baseUrl, String path) {
        String base = baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "");
        String normalizedPath = path.startsWith("/") ? path : "/" + path;
        return base + normalizedPath;
    }
}
