/*
 * Replays a recorded log entry and returns a new LogEntry that describes the replayed exchange.
 * The request type picks the route. Kafka entries go to KafkaMockService. Generic protocol entries
 * are rebuilt by the plugin manager and run through ProtocolExchangeService. HTTP entries either
 * re-render a matching mock template or are sent again to the configured proxy target with OkHttp.
 * A draft template, when given, replaces stored-template matching on the mock routes. HTTP and
 * generic-protocol results reach the file logger only when logging is enabled and the template,
 * exchange result or unmatched-and-proxied setting allows it.
 */
package com.solletor.logger.service;

import com.solletor.config.FStubProperties;
import com.solletor.config.LoggerProperties;
import com.solletor.config.enums.Mode;
import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.GenericResponseLog;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MessageFields;
import com.solletor.mock.model.MockResponse;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.mock.service.KafkaMockService;
import com.solletor.mock.service.MockResponseRenderer;
import com.solletor.protocol.api.exchange.ProtocolExchangeResult;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolResponse;
import com.solletor.protocol.builtin.kafka.KafkaProtocolMessageView;
import com.solletor.protocol.runtime.ProtocolExchangeService;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.solletor.template.model.MockTemplate;
import com.solletor.util.BodyTextDecoder;
import com.solletor.util.HeaderUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class LogRetryService {

  private final ObjectMapper objectMapper;
  private final LogBuffer logBuffer;
  private final MockResponseRenderer mockResponseRenderer;
  private final LoggerProperties loggerProperties;
  private final AsyncFileRequestResponseLogger logger;
  private final OkHttpClient okHttpClient;
  private final FStubProperties proxyProperties;
  private final KafkaMockService kafkaMockService;
  private final ProtocolPluginManager protocolPluginManager;
  private final ProtocolExchangeService protocolExchangeService;

  public LogRetryService(
    LogBuffer logBuffer,
    MockResponseRenderer mockResponseRenderer,
    LoggerProperties loggerProperties,
    AsyncFileRequestResponseLogger logger,
    OkHttpClient okHttpClient,
    FStubProperties proxyProperties,
    KafkaMockService kafkaMockService,
    ProtocolPluginManager protocolPluginManager,
    ProtocolExchangeService protocolExchangeService,
    ObjectMapper objectMapper
  ) {
    this.objectMapper = objectMapper;
    this.logBuffer = logBuffer;
    this.mockResponseRenderer = mockResponseRenderer;
    this.loggerProperties = loggerProperties;
    this.logger = logger;
    this.okHttpClient = okHttpClient;
    this.proxyProperties = proxyProperties;
    this.kafkaMockService = kafkaMockService;
    this.protocolPluginManager = protocolPluginManager;
    this.protocolExchangeService = protocolExchangeService;
  }

  /**
   * Defaults to mock mode, so the entry is matched against templates rather than sent upstream.
   */
  public LogEntry retry(final String logId) {
    return retry(logId, Mode.MOCK);
  }

  /**
   * An unknown id becomes a 404 before any replay work starts.
   */
  public LogEntry retry(final String logId, final Mode retryMode) {
    final LogEntry original = logBuffer
      .findById(logId)
      .orElseThrow(() ->
        new ResponseStatusException(HttpStatus.NOT_FOUND, "Log entry not found")
      );

    return retry(original, retryMode, null);
  }

  /**
   * The example entry need not come from the buffer. The draft must be non-null because a null
   * draft would make the shared retry fall back to stored templates.
   */
  public LogEntry retryDraft(final LogEntry example, final MockTemplate draft) {
    Objects.requireNonNull(draft, "Draft is required");
    return retry(example, Mode.MOCK, draft);
  }

  /**
   * Kafka and generic-protocol entries are checked first and ignore retryMode, so the mode rules
   * below apply only to HTTP entries.
   */
  private LogEntry retry(
    final LogEntry original,
    final Mode retryMode,
    final MockTemplate draft
  ) {
    if (original.getRequest() instanceof KafkaRequestLog recordedKafka) {
      return retryKafka(recordedKafka, draft);
    }
    if (original.getRequest() instanceof GenericRequestLog recordedProtocol) {
      return retryProtocol(recordedProtocol, draft);
    }
    if (!(original.getRequest() instanceof HttpRequestLog recorded)) {
      throw new ResponseStatusException(
        HttpStatus.BAD_REQUEST,
        "Unsupported log protocol"
      );
    }

    // A null mode becomes an empty string so it fails the check below instead of throwing. The
    // match ignores case, so "Proxy" is accepted.
    final String originalMode = original.getMode() == null
      ? ""
      : original.getMode();
    if (!"proxy".equalsIgnoreCase(originalMode) && !"mock".equalsIgnoreCase(originalMode)) {
      throw new ResponseStatusException(
        HttpStatus.BAD_REQUEST,
        "Only proxy and mock HTTP log entries can be retried"
      );
    }

    // Headers are copied into a LinkedHashMap to keep their recorded order. A null header map
    // becomes an empty immutable map, which later code only reads.
    final String mockPath = resolveMockPath(recorded);
    final Map<String, String> headers = recorded.getHeaders() == null
      ? Map.of()
      : new LinkedHashMap<>(recorded.getHeaders());

    // Built before the mode check but used only for template matching; the proxy route works from
    // the recorded log instead.
    final HttpMockRequest request = new HttpMockRequest(
      "http",
      recorded.getMethod(),
      resolveOriginalUrl(recorded, mockPath),
      recorded.getQuery(),
      headers,
      recorded.getBody(),
      contentType(headers)
    );
    request.setMockPath(mockPath);
    request.setOriginalUrl(resolveOriginalUrl(recorded, mockPath));

    // A null mode is treated as MOCK.
    final Mode effectiveRetryMode = retryMode == null ? Mode.MOCK : retryMode;
    if (effectiveRetryMode == Mode.PROXY) {
      return retryTarget(recorded, mockPath, headers);
    }

    // The timer covers only template matching and rendering, so the logged time excludes the log
    // lookup.
    final long started = System.nanoTime();
    final String exchangeId = LogEntry.newExchangeId();
    final MockTemplate template = draft == null
      ? mockResponseRenderer.getMatchedTemplate(request)
      : mockResponseRenderer.getMatchedDraft(request, draft);

    // Only PROXY_ON_MISS falls back to the upstream target on a miss. Plain MOCK with no match
    // produces the 404 response below.
    if (template == null && effectiveRetryMode == Mode.PROXY_ON_MISS) {
      return retryTarget(recorded, mockPath, headers);
    }

    final MockResponse rendered = template == null
      ? null
      : mockResponseRenderer.render(request, template, exchangeId);
    // Integer division truncates, e.g. 2_500_000 ns gives 2 ms.
    final long totalTimeMs = (System.nanoTime() - started) / 1_000_000L;
    // With no match, the response is status 404 with empty headers and body. A rendered response
    // without a status uses 200. Upstream time is 0 because nothing was called upstream.
    final HttpResponseLog response = new HttpResponseLog(
      "http",
      rendered == null ? 404 : rendered.integer("status", 200),
      rendered == null ? Map.of() : new LinkedHashMap<>(rendered.stringMap("headers")),
      rendered == null ? "" : rendered.text("body"),
      0L,
      totalTimeMs,
      totalTimeMs
    );
    // Both the URL and the mock path fields get the normalized mock path, not the recorded URL.
    final HttpRequestLog retriedRequest = new HttpRequestLog(
      "http",
      recorded.getMethod(),
      mockPath,
      mockPath,
      recorded.getQuery(),
      headers,
      recorded.getBody(),
      resolveOriginalUrl(recorded, mockPath)
    );
    final LogEntry result = LogEntry.of(
      exchangeId,
      "mock",
      template == null ? null : template.getId(),
      retriedRequest,
      response
    );

    // A matched template's own logging flag decides. An unmatched retry is logged only under the
    // unmatched-and-proxied setting. Both require the logger to be enabled.
    if (
      loggerProperties.isEnabled() &&
      (template == null
        ? loggerProperties.isLogUnmatchedAndProxied()
        : template.isLoggingEnabled())
    ) {
      logger.log(result);
    }
    return result;
  }

  /**
   * Rebuilds the Kafka record's fields, including its original topic, partition and offset, so the
   * mock service sees the same message.
   */
  private LogEntry retryKafka(final KafkaRequestLog recorded, final MockTemplate draft) {
    final MessageFields fields = new MessageFields();
    fields.put("topic", recorded.getTopic());
    fields.put("partition", recorded.getPartition());
    fields.put("offset", recorded.getOffset());
    fields.put("key", recorded.getKey());
    fields.put("body", recorded.getBody());
    fields.put("headers", recorded.getHeaders());

    final ProtocolMockRequest request = new ProtocolMockRequest(new KafkaProtocolMessageView(fields, objectMapper));
    // Only the first produced entry is returned. An empty list becomes a 404.
    final List<LogEntry> entries = draft == null
      ? kafkaMockService.handle(request)
      : kafkaMockService.handle(request, draft);
    return entries.stream()
      .findFirst()
      .orElseThrow(() ->
        new ResponseStatusException(HttpStatus.NOT_FOUND, "No Kafka response was produced")
      );
  }

  /**
   * An empty result from replayMessage means no plugin handles the protocol, which is reported as
   * 400 with the protocol name.
   */
  private LogEntry retryProtocol(final GenericRequestLog recorded, final MockTemplate draft) {
    final ProtocolMessageView request = protocolPluginManager
      .replayMessage(recorded.getProtocol(), recorded.getEndpoint(), recorded.getFields())
      .orElseThrow(() ->
        new ResponseStatusException(HttpStatus.BAD_REQUEST, "Protocol plugin is not loaded: " + recorded.getProtocol())
      );
    final ProtocolExchangeResult result;
    // join blocks until the exchange finishes. It wraps failures in CompletionException, a
    // RuntimeException, so they are caught here and reported as 502.
    try {
      result = (draft == null
        ? protocolExchangeService.handle(request)
        : protocolExchangeService.handle(request, draft)).toCompletableFuture().join();
    } catch (final RuntimeException error) {
      throw new ResponseStatusException(
        HttpStatus.BAD_GATEWAY,
        "Failed to replay " + recorded.getProtocol() + " request: " + error.getMessage(),
        error);
    }
    // One request log is shared by every response entry built below.
    final GenericRequestLog replayedRequest = new GenericRequestLog(
      recorded.getProtocol(),
      recorded.getEndpoint(),
      recorded.getMessageType(),
      recorded.getFields());

    // Each response becomes its own entry. All of them are logged, but only the first is returned.
    if (result.matched() && !result.responses().isEmpty()) {
      final int responseCount = result.responses().size();
      final var entries = new ArrayList<LogEntry>(responseCount);
      for (int index = 0; index < responseCount; index++) {
        // Numbering is added only for multi-response results. For example, 3 responses are
        // numbered 1, 2 and 3 with a count of 3, while a single response leaves both values null.
        final Integer responseNumber = responseCount > 1 ? index + 1 : null;
        final Integer loggedResponseCount = responseCount > 1 ? responseCount : null;
        entries.add(
          LogEntry.of(
          result.exchangeId(),
          "mock",
          result.templateId(),
          replayedRequest,
          new GenericResponseLog(
            recorded.getProtocol(),
            recorded.getEndpoint(),
            recorded.getMessageType(),
            result.responses().get(index).message(),
            responseNumber,
            loggedResponseCount,
            0L)));
      }
      if (loggerProperties.isEnabled() && result.loggingEnabled()) {
        entries.forEach(logger::log);
      }
      return entries.getFirst();
    }

    // An unmatched or empty result yields one entry with a null message. It is never passed to the
    // file logger.
    return LogEntry.of(
      result.exchangeId(),
      "mock",
      result.templateId(),
      replayedRequest,
      new GenericResponseLog(
        recorded.getProtocol(),
        recorded.getEndpoint(),
        recorded.getMessageType(),
        null,
        0L));
  }

  private LogEntry retryTarget(
    final HttpRequestLog recorded,
    final String mockPath,
    final Map<String, String> headers
  ) {
    // The base URL is resolved per mock path; a null or blank result is a 400 before any network
    // call.
    final String proxyBaseUrl = proxyProperties.resolveProxyBaseUrl(mockPath);
    if (proxyBaseUrl == null || proxyBaseUrl.isBlank()) {
      throw new ResponseStatusException(
        HttpStatus.BAD_REQUEST,
        "Proxy target URL is not configured"
      );
    }

    final String targetUrl = joinTargetUrl(proxyBaseUrl, mockPath);
    final String targetUrlWithQuery = targetUrl + querySuffix(recorded.getQuery());
    // A missing or blank method falls back to GET.
    final String method = recorded.getMethod() == null || recorded.getMethod().isBlank()
      ? "GET"
      : recorded.getMethod();
    final Request.Builder requestBuilder;
    try {
      // OkHttp rejects malformed URLs with IllegalArgumentException. That is mapped to 400, not to
      // the 502 used for call failures.
      requestBuilder = new Request.Builder().url(targetUrlWithQuery);
    } catch (final IllegalArgumentException e) {
      throw new ResponseStatusException(
        HttpStatus.BAD_REQUEST,
        "Proxy target URL is invalid",
        e
      );
    }

    copyRetryHeaders(headers, requestBuilder);
    // GET, HEAD, DELETE, OPTIONS and TRACE get a null body, since OkHttp's method() rejects a body
    // for GET and HEAD.
    final RequestBody requestBody = permitsRequestBody(method)
      ? retryRequestBody(recorded, headers)
      : null;
    requestBuilder.method(method, requestBody);

    final long started = System.nanoTime();
    // Try-with-resources closes the response. Upstream time is taken before the body is read and
    // total time after, so their difference is the body-read time.
    try (Response targetResponse = okHttpClient.newCall(requestBuilder.build()).execute()) {
      final long upstreamTimeMs = (System.nanoTime() - started) / 1_000_000L;
      final byte[] responseBytes = targetResponse.body() == null
        ? new byte[0]
        : targetResponse.body().bytes();
      final long totalTimeMs = (System.nanoTime() - started) / 1_000_000L;
      final Map<String, String> responseHeaders = HeaderUtil.toSerializableHeaders(targetResponse.headers());
      final String responseBody = BodyTextDecoder.toPlainText(
        responseBytes,
        targetResponse.header("Content-Type"),
        targetResponse.header("Content-Encoding")
      );
      // Request size is 0 when no body was sent.
      final LogEntry result = LogEntry.of(
        "proxy",
        null,
        new HttpRequestLog(
          "http",
          method,
          targetUrl,
          mockPath,
          recorded.getQuery(),
          headers,
          recorded.getBody(),
          resolveOriginalUrl(recorded, mockPath),
          requestBody == null ? 0L : requestBody.contentLength()
        ),
        new HttpResponseLog(
          "http",
          targetResponse.code(),
          responseHeaders,
          responseBody,
          upstreamTimeMs,
          totalTimeMs,
          totalTimeMs - upstreamTimeMs,
          (long) responseBytes.length
        )
      );
      // Proxied retries are logged only under the unmatched-and-proxied setting.
      if (loggerProperties.isEnabled() && loggerProperties.isLogUnmatchedAndProxied()) {
        logger.log(result);
      }
      return result;
    } catch (final ResponseStatusException e) {
      throw e;
    } catch (final Exception e) {
      throw new ResponseStatusException(
        HttpStatus.BAD_GATEWAY,
        "Failed to retry request to proxy target: " + e.getMessage(),
        e
      );
    }
  }

  private String joinTargetUrl(final String baseUrl, final String path) {
    final String base = baseUrl.trim().replaceAll("/+$", "");
    final String normalizedPath = path.startsWith("/") ? path : "/" + path;
    return base + normalizedPath;
  }

  /**
   * Accepts the query with or without a leading "?"; null or blank gives no suffix.
   */
  private String querySuffix(final String query) {
    if (query == null || query.isBlank()) {
      return "";
    }
    return query.startsWith("?") ? query : "?" + query;
  }

  /**
   * Headers with null values, those HeaderUtil says to skip, and Content-Encoding are not
   * forwarded. The body is sent as UTF-8 bytes of the stored text.
   */
  private void copyRetryHeaders(
    final Map<String, String> headers,
    final Request.Builder builder
  ) {
    headers.forEach((name, value) -> {
      if (value == null || HeaderUtil.skipRequestHeader(name) || "Content-Encoding".equalsIgnoreCase(name)) {
        return;
      }
      builder.addHeader(name, value);
    });
  }

  /**
   * A null body is sent as an empty body. An absent or unparseable Content-Type leaves the media
   * type null.
   */
  private RequestBody retryRequestBody(
    final HttpRequestLog recorded,
    final Map<String, String> headers
  ) {
    final String body = recorded.getBody() == null ? "" : recorded.getBody();
    final String contentType = contentType(headers);
    MediaType mediaType = null;
    try {
      mediaType = contentType == null ? null : MediaType.parse(contentType);
    } catch (final IllegalArgumentException ignored) {
      mediaType = null;
    }
    return RequestBody.create(body.getBytes(StandardCharsets.UTF_8), mediaType);
  }

  private boolean permitsRequestBody(final String method) {
    return !"GET".equalsIgnoreCase(method)
      && !"HEAD".equalsIgnoreCase(method)
      && !"DELETE".equalsIgnoreCase(method)
      && !"OPTIONS".equalsIgnoreCase(method)
      && !"TRACE".equalsIgnoreCase(method);
  }

  private String resolveMockPath(final HttpRequestLog request) {
    if (request.getMockPath() != null && !request.getMockPath().isBlank()) {
      return normalizePath(request.getMockPath());
    }
    return normalizePath(request.getUrl());
  }

  /**
   * Falls back to the mock path when no original URL was recorded.
   */
  private String resolveOriginalUrl(final HttpRequestLog request, final String mockPath) {
    return request.getOriginalUrl() != null && !request.getOriginalUrl().isBlank()
      ? request.getOriginalUrl()
      : mockPath;
  }

  /**
   * A null or blank value gives "/". A value URI cannot parse, such as one with a space, is kept
   * raw with a leading slash added.
   */
  private String normalizePath(final String value) {
    if (value == null || value.isBlank()) {
      return "/";
    }
    try {
      final String path = URI.create(value).getPath();
      return path == null || path.isBlank() ? "/" : path;
    } catch (final IllegalArgumentException ignored) {
      return value.startsWith("/") ? value : "/" + value;
    }
  }

  /**
   * The match ignores case and the first matching header wins; null means there is no
   * Content-Type.
   */
  private String contentType(final Map<String, String> headers) {
    return headers
      .entrySet()
      .stream()
      .filter(entry -> "Content-Type".equalsIgnoreCase(entry.getKey()))
      .map(Map.Entry::getValue)
      .findFirst()
      .orElse(null);
  }
}
