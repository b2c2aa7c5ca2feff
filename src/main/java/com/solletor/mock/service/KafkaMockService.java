/*
 * Handles an incoming Kafka message as a mock. It matches the message against routing, or against
 * a supplied draft, then resolves and generates variables and renders one or more response
 * documents. It runs callbacks once, and for each rendered response it waits the simulated delay,
 * publishes the response and builds a log entry. Every entry from one call shares the same
 * exchange id. An unmatched message publishes nothing and yields a single entry whose response
 * side is empty.
 */
package com.solletor.mock.service;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.KafkaResponseLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.metrics.ProxyMetricsService;
import com.solletor.mock.model.MockResponse;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.plugin.service.CustomMockHandlerService;
import com.solletor.protocol.runtime.ProtocolRouteMatch;
import com.solletor.protocol.runtime.ProtocolRoutingService;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.TemplateDocumentRenderer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class KafkaMockService {

    private static final Logger log = LoggerFactory.getLogger(KafkaMockService.class);

    private final ProtocolRoutingService protocolRoutingService;
    private final CallbackService callbackService;
    private final LatencySimulationService latencySimulationService;
    private final KafkaPublisher kafkaPublisher;
    private final TemplateDocumentRenderer documentRenderer;
    private final ObjectMapper objectMapper;
    private final VariableGeneratorService variableGeneratorService;
    private final VariableResolutionService variableResolutionService;
    private final ProxyMetricsService metricsService;
    private final AsyncFileRequestResponseLogger logger;
    private final LoggerProperties loggerProperties;
    private final CustomMockHandlerService customHandlers;

    public KafkaMockService(ProtocolRoutingService protocolRoutingService,
                            CallbackService callbackService,
                            LatencySimulationService latencySimulationService,
                            KafkaPublisher kafkaPublisher,
                            TemplateDocumentRenderer documentRenderer,
                            ObjectMapper objectMapper,
                            VariableGeneratorService variableGeneratorService,
                            VariableResolutionService variableResolutionService,
                            ProxyMetricsService metricsService,
                            AsyncFileRequestResponseLogger logger,
                            LoggerProperties loggerProperties,
                            CustomMockHandlerService customHandlers) {
        this.protocolRoutingService = protocolRoutingService;
        this.callbackService = callbackService;
        this.latencySimulationService = latencySimulationService;
        this.kafkaPublisher = kafkaPublisher;
        this.documentRenderer = documentRenderer;
        this.objectMapper = objectMapper;
        this.variableGeneratorService = variableGeneratorService;
        this.variableResolutionService = variableResolutionService;
        this.metricsService = metricsService;
        this.logger = logger;
        this.loggerProperties = loggerProperties;
        this.customHandlers = customHandlers;
    }

    /**
     * Passes a null draft, so matching goes through protocolRoutingService.find instead of
     * matchDraft.
     */
    public List<LogEntry> handle(ProtocolMockRequest request) {
        return handle(request, null);
    }

    public List<LogEntry> handle(ProtocolMockRequest request, MockTemplate draft) {
        String exchangeId = LogEntry.newExchangeId();
        // Both lookups return an Optional, and orElse(null) sends a miss down the unmatched path
        // below.
        ProtocolRouteMatch routeMatch = (draft == null
                ? protocolRoutingService.find(request.message())
                : protocolRoutingService.matchDraft(request.message(), draft)
        ).orElse(null);
        if (routeMatch == null) {
            return List.of(logUnmatched(request, exchangeId));
        }

        MockTemplate template = routeMatch.template();
        log.debug("Matched Kafka request to template: {}", template.getId());

        Map<String, String> variables = variableResolutionService.resolve(request, template.getVariables(), routeMatch.variables());
        // The request metric is recorded with 0 ms before rendering, so it is counted even when
        // rendering produces no responses.
        metricsService.recordKafkaCall(request.text("topic"), 0, "request");
        // Generation runs after resolution and works on the same mutable map that renderResponses
        // and the callbacks then read.
        variableGeneratorService.populateGenerated(template.getVariables(), variables);
        List<RenderedKafkaResponse> responses = renderResponses(request, template, variables);
        // An empty list can only come from a custom handler that returned null, because otherwise
        // at least one document is rendered; in that case no callbacks run and nothing is logged.
        if (responses.isEmpty()) return List.of();
        // Callbacks run once per matched message, before the first response's delay and publish.
        callbackService.executeCallbacks(template, request, variables, exchangeId);

        List<LogEntry> entries = new ArrayList<>(responses.size());
        int responseCount = responses.size();
        // Responses are handled one after another, so delays add up. For example, with delays of
        // 100 and 200 ms the second publish happens about 300 ms after the loop starts, plus
        // publish time.
        for (int index = 0; index < responseCount; index++) {
            RenderedKafkaResponse rendered = responses.get(index);
            // Timing starts before the simulated delay, so responseMs covers both the delay and
            // the publish.
            long responseStartNs = System.nanoTime();
            latencySimulationService.simulate(rendered.delayMs(), null, null);

            MockResponse response = rendered.response();
            // publish returns the size that is logged as responseSize. If it throws, responses
            // already published stay published and no entries are returned.
            long responseSize = kafkaPublisher.publish(response);
            long responseMs = (System.nanoTime() - responseStartNs) / 1_000_000;
            metricsService.recordKafkaCall(response.text("topic"), responseMs, "response");
            // Numbering is set only when there are several responses. With three, the entries
            // carry 1/3, 2/3 and 3/3; a single response carries null for both values.
            entries.add(logResponse(template, request, response,
                    responseCount > 1 ? index + 1 : null, responseCount > 1 ? responseCount : null,
                    responseMs, responseSize, exchangeId));
        }
        return List.copyOf(entries);
    }

    /**
     * Renders each response document with the variables and pairs it with its resolved delay. When
     * a custom handler is configured, its result is computed once and merged into every rendered
     * document via apply. A null result aborts with no responses.
     */
    private List<RenderedKafkaResponse> renderResponses(ProtocolMockRequest request,
                                                        MockTemplate template,
                                                        Map<String, String> variables) {
        MockResponse custom = null;
        if (CustomMockHandlerService.configured(template)) {
            custom = customHandlers.handle(request, template, variables);
            if (custom == null) return List.of();
        }

        List<JsonNode> documents = template.getResponseDocuments();
        // With no response documents listed, the template's single response becomes the only
        // document.
        if (documents == null || documents.isEmpty()) {
            documents = List.of(responseDocument(template));
        }
        List<RenderedKafkaResponse> responses = new ArrayList<>(documents.size());
        for (JsonNode document : documents) {
            JsonNode rendered = documentRenderer.render(document, variables);
            if (custom != null) rendered = customHandlers.apply(custom, rendered);
            // Delay fields are read from the rendered document, so they can come from variables. A
            // non-null delayMs takes precedence; otherwise a value is drawn between minDelayMs and
            // maxDelayMs; otherwise the delay is 0.
            responses.add(new RenderedKafkaResponse(toKafkaResponse(rendered),
                    latencySimulationService.resolveDelayMs(
                            longValue(rendered, "delayMs"), longValue(rendered, "minDelayMs"), longValue(rendered, "maxDelayMs"))));
        }
        return List.copyOf(responses);
    }

    /**
     * Prefers a deep copy of the "response" object in the template's source JSON, so changes made
     * while rendering don't reach the stored source. Otherwise it converts the template's response
     * object with the ObjectMapper.
     */
    private JsonNode responseDocument(MockTemplate template) {
        JsonNode source = template.getSourceJson();
        if (source != null && source.path("response").isObject()) {
            return source.path("response").deepCopy();
        }
        return objectMapper.valueToTree(template.getResponse());
    }

    /**
     * Copies every top-level field, then rewrites topic, key, body and headers through the typed
     * accessors. These four keys are always set, holding whatever text or stringMap yields, even
     * when the document lacks them.
     */
    private MockResponse toKafkaResponse(JsonNode document) {
        MockResponse response = new MockResponse();
        if (document != null && document.isObject()) {
            document.properties().forEach(entry -> response.put(entry.getKey(), entry.getValue()));
        }
        response.put("topic", response.text("topic"));
        response.put("key", response.text("key"));
        response.put("body", response.text("body"));
        response.put("headers", response.stringMap("headers"));
        return response;
    }

    /**
     * Accepts JSON numbers convertible to long and numeric text with surrounding spaces, so " 250
     * " gives 250. Non-numeric text such as "abc", booleans and objects give null, meaning no
     * value was set.
     */
    private Long longValue(JsonNode document, String field) {
        if (document == null || !document.isObject()) return null;
        JsonNode value = document.get(field);
        if (value == null || value.isNull()) return null;
        if (value.canConvertToLong()) return value.longValue();
        if (value.isTextual()) {
            try {
                return Long.parseLong(value.textValue().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds an entry that pairs the request fields with this response's topic, key, body,
     * headers, numbering, time and size. It is written to the file logger only when logging is
     * enabled both globally and on the template, but it is always returned.
     */
    private LogEntry logResponse(MockTemplate template, ProtocolMockRequest request, MockResponse response,
                                 Integer responseNumber, Integer responseCount, long responseMs,
                                 long responseSize, String exchangeId) {
        LogEntry entry = LogEntry.of(
                exchangeId,
                "mock", template.getId(),
                new KafkaRequestLog("kafka", request.text("topic"), request.integer("partition"),
                        request.longValue("offset"), request.text("key"), request.text("body"),
                        request.stringMap("headers"), request.message().payloadSize()),
                new KafkaResponseLog("kafka", response.text("topic"), response.text("key"),
                        response.text("body"), response.stringMap("headers"), responseNumber, responseCount, responseMs, responseSize)
        );
        if (loggerProperties.isEnabled() && template.isLoggingEnabled()) {
            logger.log(entry);
        }
        return entry;
    }

    /**
     * The entry has a null template id and an empty response side with 0 ms. Writing it needs the
     * global flag plus logUnmatchedAndProxied, but the entry is returned either way.
     */
    private LogEntry logUnmatched(ProtocolMockRequest request, String exchangeId) {
        LogEntry entry = LogEntry.of(
                exchangeId,
                "mock", null,
                new KafkaRequestLog("kafka", request.text("topic"), request.integer("partition"),
                        request.longValue("offset"), request.text("key"), request.text("body"),
                        request.stringMap("headers"), request.message().payloadSize()),
                new KafkaResponseLog("kafka", null, null, null, Map.of(), null, null, 0)
        );
        if (loggerProperties.isEnabled() && loggerProperties.isLogUnmatchedAndProxied()) {
            logger.log(entry);
        }
        return entry;
    }

    /**
     * Holds a rendered response with its delay already resolved, so any random delay is drawn once
     * at render time, before callbacks run.
     */
    private record RenderedKafkaResponse(MockResponse response, long delayMs) {}
}
