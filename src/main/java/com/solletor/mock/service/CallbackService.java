/*
 * Runs the follow-up callbacks attached to a mock template once a mock request has been handled.
 * executeCallbacks skips disabled callbacks and any whose request matchers reject the incoming
 * request. It then either runs each callback inline or schedules it on a shared thread pool after
 * a simulated delay. execute chooses delivery by transport: publishing to Kafka, an outbound
 * OkHttp call, or a lazily resolved protocol dispatcher for every other transport. The Kafka and
 * HTTP paths render topic, URL, body and headers from the variables map and record metrics. They
 * log the exchange under the given exchange id only when both global and per-template logging are
 * on.
 */
package com.solletor.mock.service;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.metrics.ProxyMetricsService;
import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockRequest;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.protocol.runtime.ProtocolCallbackDispatcher;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.TemplateRenderer;
import com.solletor.util.BodyTextDecoder;
import com.solletor.util.HeaderUtil;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
public class CallbackService {

    private static final Logger log = LoggerFactory.getLogger(CallbackService.class);

    private final OkHttpClient okHttpClient;
    private final TemplateRenderer templateRenderer;
    /**
     * Shared by every async callback; with eight pool threads, at most eight delayed callbacks run
     * at the same time, and shutdown stops the pool.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(8);
    private final KafkaPublisher kafkaCallbackPublisher;
    private final LatencySimulationService latencySimulationService;
    private final ProxyMetricsService metricsService;
    private final AsyncFileRequestResponseLogger logger;
    private final LoggerProperties loggerProperties;
    private final HttpMockMatcher httpMockMatcher;
    private final KafkaMockMatcher kafkaMockMatcher;
    /**
     * Resolved through an ObjectProvider so the dispatcher is only looked up when a callback with
     * a transport other than http or kafka runs; getObject throws if no such bean is available.
     */
    private final ObjectProvider<ProtocolCallbackDispatcher> protocolCallbackDispatcher;


    public CallbackService(
            OkHttpClient okHttpClient,
            TemplateRenderer templateRenderer,
            ProxyMetricsService metricsService,
            LatencySimulationService latencySimulationService,
            KafkaPublisher kafkaCallbackPublisher,
            AsyncFileRequestResponseLogger logger,
            LoggerProperties loggerProperties,
            HttpMockMatcher httpMockMatcher,
            KafkaMockMatcher kafkaMockMatcher,
            ObjectProvider<ProtocolCallbackDispatcher> protocolCallbackDispatcher
    ) {
        this.okHttpClient = okHttpClient;
        this.templateRenderer = templateRenderer;
        this.metricsService = metricsService;
        this.latencySimulationService = latencySimulationService;
        this.kafkaCallbackPublisher = kafkaCallbackPublisher;
        this.logger = logger;
        this.loggerProperties = loggerProperties;
        this.httpMockMatcher = httpMockMatcher;
        this.kafkaMockMatcher = kafkaMockMatcher;
        this.protocolCallbackDispatcher = protocolCallbackDispatcher;
    }

    /**
     * Generates a new exchange id, so log entries for these callbacks are not grouped with those
     * of the request that triggered them.
     */
    public void executeCallbacks(MockTemplate template, MockRequest request, Map<String, String> variables) {
        executeCallbacks(template, request, variables, LogEntry.newExchangeId());
    }

    /**
     * Passing the triggering request's exchange id groups the callback log entries with it; a null
     * template or a null callback list makes the call a no-op.
     */
    public void executeCallbacks(MockTemplate template, MockRequest request, Map<String, String> variables, String exchangeId) {
        if (template == null) {
            return;
        }

        Iterable<CallbackDefinition> callbacks = template.getCallbacks();
        if (callbacks == null) {
            return;
        }

        for (CallbackDefinition callback : callbacks) {
            if (callback == null || !callback.isEnabled()) {
                continue;
            }

            // Only the matched flag is used here: groups captured by the HTTP matcher are not
            // passed on, and rendering below uses the caller's variables map unchanged.
            if (request instanceof HttpMockRequest httpRequest) {
                HttpMockMatcher.MatchResult matchResult =
                        httpMockMatcher.match(callback.getRequestMatchers(), httpRequest, variables);
                if (!matchResult.isMatched()) {
                    continue;
                }
            } else if (request instanceof ProtocolMockRequest kafkaRequest) {
                KafkaMockMatcher.MatchResult matchResult =
                        kafkaMockMatcher.match(callback.getRequestMatchers(), kafkaRequest);
                if (!matchResult.isMatched()) {
                    continue;
                }
            }

            if (callback.isAsync()) {
                // The delay is resolved once per callback, when it is scheduled, from its fixed,
                // minimum and maximum delay settings.
                long delayMs = latencySimulationService.resolveDelayMs(
                        callback.getDelayMs(),
                        callback.getMinDelayMs(),
                        callback.getMaxDelayMs()
                );
                // The returned future is discarded, so the catch inside the task is the only place
                // an async failure is seen. Without it, the exception would sit unobserved in the
                // future.
                scheduler.schedule(
                        () -> {
                            try {
                                execute(template.getId(), template.isLoggingEnabled(), callback, variables, exchangeId);
                            } catch (RuntimeException e) {
                                log.warn("Async callback failed for template {}", template.getId(), e);
                                // Async failures are counted by transport and topic, while HTTP
                                // failures caught inside executeHttp are counted by method and
                                // URL.
                                metricsService.recordException(callback.getTransport(), callback.getTopic(), e.getClass().getSimpleName(), "callback");
                            }
                        },
                        delayMs,
                        TimeUnit.MILLISECONDS
                );
            } else {
                // A synchronous callback runs on the caller's thread, so its round trip adds to
                // the triggering request's handling time. A RuntimeException from the Kafka path
                // propagates and skips the remaining callbacks in the loop.
                execute(template.getId(), template.isLoggingEnabled(), callback, variables, exchangeId);
            }
        }
    }

    /**
     * For callers that have already chosen the callback. It creates a fresh exchange id and runs
     * the callback immediately, without matching or delay.
     */
    public void executePreparedCallback(
            String mockTemplateId,
            boolean templateLoggingEnabled,
            CallbackDefinition callback,
            Map<String, String> variables
    ) {
        executePreparedCallback(mockTemplateId, templateLoggingEnabled, callback, variables, LogEntry.newExchangeId());
    }

    /**
     * Only the enabled flag is rechecked. Request matchers are not evaluated and no delay is
     * applied; the callback runs on the calling thread.
     */
    public void executePreparedCallback(
            String mockTemplateId,
            boolean templateLoggingEnabled,
            CallbackDefinition callback,
            Map<String, String> variables,
            String exchangeId
    ) {
        if (callback == null || !callback.isEnabled()) {
            return;
        }
        execute(mockTemplateId, templateLoggingEnabled, callback, variables, exchangeId);
    }

    private void execute(
            String mockTemplateId,
            boolean templateLoggingEnabled,
            CallbackDefinition callback,
            Map<String, String> variables,
            String exchangeId
    ) {
        // A null transport means http, and case is folded, so "KAFKA" is treated as kafka. Any
        // other value, including an empty string, goes to the protocol dispatcher.
        String transport = callback.getTransport() == null ? "http" : callback.getTransport().toLowerCase();
        switch (transport) {
            case "kafka" -> executeKafka(mockTemplateId, templateLoggingEnabled, callback, variables, exchangeId);
            case "http" -> executeHttp(mockTemplateId, templateLoggingEnabled, callback, variables, exchangeId);
            default -> protocolCallbackDispatcher.getObject()
                    .deliverPrepared(mockTemplateId, templateLoggingEnabled, callback, variables, exchangeId);
        }
    }

    private void executeKafka(
            String mockTemplateId,
            boolean templateLoggingEnabled,
            CallbackDefinition callback,
            Map<String, String> variables,
            String exchangeId
    ) {
        // Topic, key, body and headers are rendered independently against the same variables map.
        String topic = templateRenderer.render(callback.getTopic(), variables);
        String key = templateRenderer.render(callback.getKey(), variables);
        String value = templateRenderer.render(callback.getBody(), variables);
        Map<String, String> headers = templateRenderer.render(callback.getHeaders(), variables);

        // No timing is taken around publish, so the Kafka metric is recorded with a latency of 0;
        // the returned payload size is used only in the log entry.
        long payloadSize = kafkaCallbackPublisher.publish(topic, key, headers, value);
        metricsService.recordKafkaCall(topic, 0L, "callback");

        // The response side is logged as null because a Kafka publish yields no reply.
        if (loggerProperties.isEnabled() && templateLoggingEnabled) {
            logger.log(
                    exchangeId,
                    "callback",
                    mockTemplateId,
                    new KafkaRequestLog("kafka", topic, null, null, key, value, headers, payloadSize),
                    null
            );
        }
    }

    private void executeHttp(
            String mockTemplateId,
            boolean templateLoggingEnabled,
            CallbackDefinition callback,
            Map<String, String> variables,
            String exchangeId
    ) {
        // Timing starts before rendering and request building, so total time minus call time is
        // logged as overhead. For example, 3 ms of rendering and a 40 ms call give callback 40,
        // total 43 and overhead 3.
        long totalStartNs = System.nanoTime();
        // A missing method defaults to POST; upper-casing lets requiresBody compare exact strings.
        String method = callback.getMethod() == null ? "POST" : callback.getMethod().toUpperCase();
        String renderedUrl = "UNKNOWN_URL";

        try {
            renderedUrl = templateRenderer.render(callback.getUrl(), variables);
            String renderedBody = templateRenderer.render(callback.getBody(), variables);

            // OkHttp's url() throws IllegalArgumentException for a rendered value that is not a
            // valid http or https URL; the outer catch counts it as an exception.
            Request.Builder builder = new Request.Builder().url(renderedUrl);
            Map<String, String> renderedHeaders = renderHeaders(callback.getHeaders(), variables);

            renderedHeaders.forEach(builder::addHeader);

            MediaType mediaType = resolveMediaType(renderedHeaders);
            // OkHttp rejects a body on GET and rejects a missing body on methods such as POST. So
            // GET and HEAD get null, and every other method gets a body, with a null rendered body
            // sent as empty text.
            RequestBody body = requiresBody(method)
                    ? RequestBody.create(renderedBody == null ? "" : renderedBody, mediaType)
                    : null;

            builder.method(method, body);

            long callbackStartNs = System.nanoTime();
            // execute blocks until the response arrives; try-with-resources closes the response so
            // its connection is released.
            try (Response callbackResponse = okHttpClient.newCall(builder.build()).execute()) {
                // Integer division truncates, so 1_999_999 ns counts as 1 ms.
                long callbackTimeMs = (System.nanoTime() - callbackStartNs) / 1_000_000;
                long totalTimeMs = (System.nanoTime() - totalStartNs) / 1_000_000;

                if (loggerProperties.isEnabled() && templateLoggingEnabled) {
                    // The body is only read when logging is on, and bytes() loads it fully into
                    // memory. Otherwise closing the response discards it unread.
                    byte[] responseBytes = callbackResponse.body() == null ? new byte[0] : callbackResponse.body().bytes();
                    logger.log(
                            exchangeId,
                            "callback",
                            mockTemplateId,
                            new HttpRequestLog(
                                    "http",
                                    method,
                                    renderedUrl,
                                    null,
                                    "",
                                    renderedHeaders,
                                    renderedBody,
                                    null,
                                    body == null ? 0L : body.contentLength()
                            ),
                            new HttpResponseLog(
                                    "http",
                                    callbackResponse.code(),
                                    HeaderUtil.toSerializableHeaders(callbackResponse.headers()),
                                    BodyTextDecoder.toPlainText(
                                            responseBytes,
                                            callbackResponse.header("Content-Type"),
                                            callbackResponse.header("Content-Encoding")
                                    ),
                                    callbackTimeMs,
                                    totalTimeMs,
                                    totalTimeMs - callbackTimeMs,
                                    (long) responseBytes.length
                            )
                    );
                }


                // The metric is keyed by the unrendered URL template, so its labels follow the
                // callback definition rather than each rendered URL. Non-2xx status codes are
                // recorded here, not treated as failures.
                metricsService.recordCall(method, callback.getUrl(), callbackResponse.code(), callbackTimeMs, "callback");
            }
        } catch (Exception e) {
            // Catches everything from rendering, building and executing, including I/O errors.
            // Nothing propagates, so a synchronous HTTP callback never stops the caller's callback
            // loop.
            metricsService.recordException(method, callback.getUrl(), e.getClass().getSimpleName(), "callback");
        }
    }

    /**
     * Only values are rendered; keys are used as written. A LinkedHashMap keeps definition order,
     * and a null header map gives an empty result.
     */
    private Map<String, String> renderHeaders(Map<String, String> headers, Map<String, String> variables) {
        Map<String, String> result = new LinkedHashMap<>();
        if (headers == null) {
            return result;
        }

        headers.forEach((k, v) -> result.put(k, templateRenderer.render(v, variables)));
        return result;
    }


    /**
     * Expects an already upper-cased method, as produced in executeHttp.
     */
    private boolean requiresBody(String method) {
        return !"GET".equals(method) && !"HEAD".equals(method);
    }

    /**
     * Looks up Content-Type case-insensitively; a missing or blank value falls back to JSON in
     * UTF-8. If MediaType.parse returns null for an unparseable value, application/octet-stream is
     * used.
     */
    private MediaType resolveMediaType(Map<String, String> headers) {
        String mediaTypeValue = headerValue(headers, "Content-Type");
        if (mediaTypeValue == null || mediaTypeValue.isBlank()) {
            mediaTypeValue = "application/json; charset=utf-8";
        }

        MediaType parsed = MediaType.parse(mediaTypeValue);
        return parsed != null ? parsed : MediaType.parse("application/octet-stream");
    }

    /**
     * Returns the first case-insensitive key match in the map's iteration order, which is
     * definition order for the LinkedHashMap built by renderHeaders.
     */
    private String headerValue(Map<String, String> headers, String name) {
        if (headers == null || name == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * shutdownNow interrupts running callbacks and drops delayed ones that are not yet due, so
     * those are never sent.
     */
    @PreDestroy
    public void shutdown() {
        scheduler.shutdownNow();
    }
}
