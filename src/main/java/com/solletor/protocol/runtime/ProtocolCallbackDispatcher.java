/*
 * Sends callbacks through CallbackService for the built-in http and kafka transports, or through
 * ProtocolPluginManager for any other transport, and logs plug-in exchanges when logging is
 * configured. dispatch takes an already rendered document and, for asynchronous callbacks,
 * schedules delivery after a delay on a pool of daemon threads. deliverPrepared first renders the
 * callback with the variables and then delivers at once. Both paths end in safelyDeliver, which
 * runs deliver and logs runtime failures instead of throwing them to the caller.
 */
package com.solletor.protocol.runtime;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.service.CallbackService;
import com.solletor.mock.service.LatencySimulationService;
import com.solletor.template.service.TemplateDocumentRenderer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Schedules protocol callbacks through the correct built-in or plug-in sender. */
@Service
public class ProtocolCallbackDispatcher {

  private static final Logger log = LoggerFactory.getLogger(ProtocolCallbackDispatcher.class);

  /**
   * These framework settings are stripped from the rendered document before it is logged, so the
   * log shows only provider-defined fields.
   */
  private static final Set<String> CALLBACK_CONTROL_FIELDS = Set.of(
      "enabled", "async", "transport", "endpoint", "delayMs", "minDelayMs", "maxDelayMs",
      "requestMatchers");

  private final CallbackService callbackService;
  private final ProtocolPluginManager pluginManager;
  private final LatencySimulationService latencySimulationService;
  private final ObjectMapper objectMapper;
  private final TemplateDocumentRenderer documentRenderer;
  private final AsyncFileRequestResponseLogger requestResponseLogger;
  private final LoggerProperties loggerProperties;
  private final ScheduledExecutorService scheduler;

  public ProtocolCallbackDispatcher(
      CallbackService callbackService,
      ProtocolPluginManager pluginManager,
      LatencySimulationService latencySimulationService) {
    // The shorter constructors pass null for the missing services. Without the mapper and
    // renderer, deliverPrepared throws; without the logger or its properties, plug-in exchanges
    // are not logged.
    this(callbackService, pluginManager, latencySimulationService, null, null, null, null);
  }

  public ProtocolCallbackDispatcher(
      CallbackService callbackService,
      ProtocolPluginManager pluginManager,
      LatencySimulationService latencySimulationService,
      ObjectMapper objectMapper,
      TemplateDocumentRenderer documentRenderer) {
    this(
        callbackService,
        pluginManager,
        latencySimulationService,
        objectMapper,
        documentRenderer,
        null,
        null);
  }

  @Autowired
  public ProtocolCallbackDispatcher(
      CallbackService callbackService,
      ProtocolPluginManager pluginManager,
      LatencySimulationService latencySimulationService,
      ObjectMapper objectMapper,
      TemplateDocumentRenderer documentRenderer,
      AsyncFileRequestResponseLogger requestResponseLogger,
      LoggerProperties loggerProperties) {
    this.callbackService = callbackService;
    this.pluginManager = pluginManager;
    this.latencySimulationService = latencySimulationService;
    this.objectMapper = objectMapper;
    this.documentRenderer = documentRenderer;
    this.requestResponseLogger = requestResponseLogger;
    this.loggerProperties = loggerProperties;
    // Daemon threads keep pending callbacks from holding the JVM open at exit; every thread gets
    // the same name.
    ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, "fstub-protocol-callback");
      thread.setDaemon(true);
      return thread;
    };
    this.scheduler = Executors.newScheduledThreadPool(8, threadFactory);
  }

  /**
   * Dispatches a callback, after its configured delay/jitter when asynchronous.
   *
   * @param templateId owning template ID
   * @param templateLoggingEnabled whether the template allows exchange logging
   * @param callback callback definition
   * @param renderedDocument provider document after request variable substitution
   * @param variables messaging variables still available to callback templates
   */
  public void dispatch(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      JsonNode renderedDocument,
      Map<String, String> variables) {
    dispatch(
        templateId,
        templateLoggingEnabled,
        callback,
        renderedDocument,
        variables,
        LogEntry.newExchangeId());
  }

  /** Dispatches an already rendered callback under the caller's exchange identifier. */
  public void dispatch(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      JsonNode renderedDocument,
      Map<String, String> variables,
      String exchangeId) {
    // A null or disabled callback is ignored.
    if (callback == null || !callback.isEnabled()) {
      return;
    }
    Runnable delivery =
        () ->
            safelyDeliver(
                templateId,
                templateLoggingEnabled,
                callback,
                renderedDocument,
                variables,
                exchangeId);
    // Synchronous callbacks run on the caller's thread with no delay.
    if (!callback.isAsync()) {
      delivery.run();
      return;
    }
    // The delay is resolved from the callback's delayMs, minDelayMs and maxDelayMs, and the
    // callback then runs on a scheduler thread.
    long delayMs =
        latencySimulationService.resolveDelayMs(
            callback.getDelayMs(), callback.getMinDelayMs(), callback.getMaxDelayMs());
    scheduler.schedule(delivery, delayMs, TimeUnit.MILLISECONDS);
  }

  /** Renders and delivers a prepared callback after activation has selected it. */
  public void deliverPrepared(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      Map<String, String> variables) {
    deliverPrepared(
        templateId,
        templateLoggingEnabled,
        callback,
        variables,
        LogEntry.newExchangeId());
  }

  /** Renders and delivers an activated callback with caller-owned identity and variables. */
  public void deliverPrepared(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      Map<String, String> variables,
      String exchangeId) {
    if (callback == null || !callback.isEnabled()) {
      return;
    }
    // Rendering needs both collaborators, which the shortest constructor leaves null.
    if (objectMapper == null || documentRenderer == null) {
      throw new IllegalStateException("Callback document renderer is not configured");
    }
    // The whole callback bean is turned into a tree and rendered with the variables. No scheduling
    // delay is applied here; isAsync only decides, further down, whether delivery waits for the
    // plug-in.
    JsonNode rendered =
        documentRenderer.render(objectMapper.valueToTree(callback), variables);
    safelyDeliver(
        templateId,
        templateLoggingEnabled,
        callback,
        rendered,
        variables,
        exchangeId);
  }

  private void deliver(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      JsonNode renderedDocument,
      Map<String, String> variables,
      String exchangeId) {
    String transport = normalizeTransport(callback.getTransport());
    // Built-in transports hand the callback and variables to CallbackService, and the rendered
    // document is not used on that path.
    if (isBuiltIn(transport)) {
      callbackService.executePreparedCallback(
          templateId,
          templateLoggingEnabled,
          callback,
          variables,
          exchangeId);
      return;
    }
    // The rendered endpoint field wins; a missing or JSON-null field falls back to the callback's
    // own endpoint.
    String endpoint = renderedText(renderedDocument, "endpoint", callback.getEndpoint());
    CompletionStage<Long> delivery =
        pluginManager.sendMeasured(transport, endpoint, renderedDocument);
    if (!callback.isAsync()) {
      // For synchronous callbacks, join blocks until the plug-in reports the payload size. A
      // failure surfaces as an unchecked CompletionException, which safelyDeliver logs.
      Long payloadSize = delivery.toCompletableFuture().join();
      logExternalCallback(
          exchangeId,
          templateId,
          templateLoggingEnabled,
          transport,
          endpoint,
          renderedDocument,
          payloadSize);
      return;
    }
    // Asynchronous callbacks do not wait: the outcome is logged when the stage completes, on
    // whichever thread completes it.
    delivery.whenComplete(
        (payloadSize, failure) -> {
          if (failure != null) {
            logFailure(templateId, transport, endpoint, failure);
          } else {
            logExternalCallback(
                exchangeId,
                templateId,
                templateLoggingEnabled,
                transport,
                endpoint,
                renderedDocument,
                payloadSize);
          }
        });
  }

  /**
   * Catching here stops a failure from reaching a synchronous caller or silently ending a
   * scheduled task; errors that are not RuntimeExceptions still propagate.
   */
  private void safelyDeliver(
      String templateId,
      boolean templateLoggingEnabled,
      CallbackDefinition callback,
      JsonNode renderedDocument,
      Map<String, String> variables,
      String exchangeId) {
    try {
      deliver(
          templateId,
          templateLoggingEnabled,
          callback,
          renderedDocument,
          variables,
          exchangeId);
    } catch (RuntimeException exception) {
      log.warn("Callback dispatch failed for template {}", templateId, exception);
    }
  }

  private void logExternalCallback(
      String exchangeId,
      String templateId,
      boolean templateLoggingEnabled,
      String transport,
      String endpoint,
      JsonNode renderedDocument,
      Long payloadSize) {
    // Logging needs the logger, enabled logger properties and the template's own logging flag, and
    // it is skipped if any one of them is missing.
    if (requestResponseLogger == null
        || loggerProperties == null
        || !loggerProperties.isEnabled()
        || !templateLoggingEnabled) {
      return;
    }
    requestResponseLogger.log(
        exchangeId,
        "callback",
        templateId,
        new GenericRequestLog(
            transport,
            endpoint,
            "callback",
            callbackFields(renderedDocument),
            payloadSize),
        null);
  }

  /** Collects provider-defined callback fields, excluding framework control fields. */
  private Map<String, Object> callbackFields(JsonNode document) {
    // A non-object document, or no mapper to convert values, logs an empty field map.
    if (document == null || !document.isObject() || objectMapper == null) {
      return Map.of();
    }
    // Insertion order is kept and values become plain Java objects, e.g.
    // {"endpoint":"q","payload":{"x":1},"delayMs":5} logs only payload={x=1}.
    Map<String, Object> fields = new LinkedHashMap<>();
    document.properties().forEach(
        entry -> {
          if (!CALLBACK_CONTROL_FIELDS.contains(entry.getKey())) {
            fields.put(entry.getKey(), objectMapper.convertValue(entry.getValue(), Object.class));
          }
        });
    return fields;
  }

  private boolean isBuiltIn(String transport) {
    return "http".equals(transport) || "kafka".equals(transport);
  }

  private String normalizeTransport(String transport) {
    // Null or blank means http. Other values are lowercased with Locale.ROOT, so the built-in
    // check does not depend on the default locale.
    return transport == null || transport.isBlank()
        ? "http"
        : transport.toLowerCase(Locale.ROOT);
  }

  private String renderedText(JsonNode document, String field, String fallback) {
    if (document == null) {
      return fallback;
    }
    JsonNode value = document.get(field);
    return value == null ? fallback : value.isNull() ? fallback : value.asText(fallback);
  }

  private void logFailure(String templateId, String transport, String endpoint, Throwable failure) {
    if (failure == null) {
      return;
    }
    // A null endpoint is logged as default.
    String endpointId = endpoint == null ? "default" : endpoint;
    log.warn("Callback failed for template {} using {}/{}",
        templateId,
        transport,
        endpointId,
        failure);
  }

  @PreDestroy
  public void shutdown() {
    // shutdownNow drops callbacks still waiting out their delay and interrupts those that are
    // running.
    scheduler.shutdownNow();
  }
}
