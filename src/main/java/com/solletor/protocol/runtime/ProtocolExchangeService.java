/*
 * Answers one incoming protocol message with a mock exchange result. It routes the message to a
 * template or to a supplied draft, resolves and generates variables, renders one or more response
 * documents, renders and dispatches the matching callbacks, and records metrics. The returned
 * stage is already complete, and an exception thrown while handling becomes a failed stage. Each
 * rendered response carries a delay and a hook that logs the response once its payload size is
 * known. Unmatched messages are logged right away when the logger settings allow it.
 */
package com.solletor.protocol.runtime;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.GenericResponseLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.metrics.ProtocolMetricsService;
import com.solletor.mock.model.MockResponse;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.mock.service.VariableGeneratorService;
import com.solletor.mock.service.VariableResolutionService;
import com.solletor.plugin.service.CustomMockHandlerService;
import com.solletor.protocol.api.exchange.ProtocolExchangeGateway;
import com.solletor.protocol.api.exchange.ProtocolExchangeResult;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolResponse;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.TemplateDocumentRenderer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class ProtocolExchangeService implements ProtocolExchangeGateway {

    private final ProtocolRoutingService routingService;
    private final VariableResolutionService variableResolutionService;
    private final VariableGeneratorService variableGeneratorService;
    private final TemplateDocumentRenderer documentRenderer;
    private final ObjectMapper objectMapper;
    private final AsyncFileRequestResponseLogger logger;
    private final LoggerProperties loggerProperties;
    private final ProtocolMetricsService metrics;
    private final ProtocolCallbackDispatcher callbackDispatcher;
    private final CustomMockHandlerService customHandlers;

    public ProtocolExchangeService(ProtocolRoutingService routingService,
                                   VariableResolutionService variableResolutionService,
                                   VariableGeneratorService variableGeneratorService,
                                   TemplateDocumentRenderer documentRenderer,
                                   ObjectMapper objectMapper,
                                   AsyncFileRequestResponseLogger logger,
                                   LoggerProperties loggerProperties,
                                   ProtocolMetricsService metrics,
                                   ProtocolCallbackDispatcher callbackDispatcher,
                                   CustomMockHandlerService customHandlers) {
        this.routingService = routingService;
        this.variableResolutionService = variableResolutionService;
        this.variableGeneratorService = variableGeneratorService;
        this.documentRenderer = documentRenderer;
        this.objectMapper = objectMapper;
        this.logger = logger;
        this.loggerProperties = loggerProperties;
        this.metrics = metrics;
        this.callbackDispatcher = callbackDispatcher;
        this.customHandlers = customHandlers;
    }

    @Override
    public CompletionStage<ProtocolExchangeResult> handle(ProtocolMessageView request) {
        return handle(request, null);
    }

    /**
     * With a draft, routing goes through matchDraft against that draft instead of the normal route
     * lookup. Synchronous exceptions are turned into a failed stage, so callers see errors only
     * through the stage.
     */
    public CompletionStage<ProtocolExchangeResult> handle(ProtocolMessageView request, MockTemplate draft) {
        try {
            return handleDirect(request, draft);
        } catch (Exception failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    private CompletionStage<ProtocolExchangeResult> handleDirect(ProtocolMessageView request, MockTemplate draft) {
        long started = System.nanoTime();
        String exchangeId = LogEntry.newExchangeId();
        // Either routing call yields an Optional, and an empty one collapses to null and takes the
        // no-match branch.
        ProtocolRouteMatch matched = (draft == null ? routingService.find(request) : routingService.matchDraft(request, draft)).orElse(null);
        if (matched == null) {
            // Unmatched requests still count in metrics, flagged as not matched, with the time
            // measured from before routing.
            long durationNanos = System.nanoTime() - started;
            metrics.record(request.protocol(), request.endpoint(), false, durationNanos);
            logUnmatched(exchangeId, request, durationNanos);
            return CompletableFuture.completedFuture(ProtocolExchangeResult.noMatch(exchangeId));
        }
        MockTemplate template = matched.template();
        // Route-captured variables are combined with the template's variable definitions. The same
        // map is then passed to populateGenerated before any rendering, so whatever it adds is
        // visible to the responses and the callbacks.
        Map<String, String> variables = variableResolutionService.resolve(request, template.getVariables(), matched.variables());
        variableGeneratorService.populateGenerated(template.getVariables(), variables);
        // Responses are rendered before callbacks, so a configured custom handler runs before any
        // callback is dispatched.
        List<ProtocolResponse> responses = renderResponses(template, variables, request, exchangeId, started);
        List<JsonNode> callbacks = new ArrayList<>();
        // A callback is rendered and dispatched only when it is enabled and its own match accepts
        // the request. Each rendered document is also kept for the result.
        for (PreparedProtocolCallback callback : matched.callbacks()) {
            if (callback.definition().isEnabled() && callback.matches(request)) {
                JsonNode rendered = documentRenderer.render(callback.document(), variables);
                callbacks.add(rendered);
                callbackDispatcher.dispatch(template.getId(), template.isLoggingEnabled(), callback.definition(), rendered, variables, exchangeId);
            }
        }
        // This duration covers routing, rendering and the dispatch calls, but not the response
        // delays, which are only carried inside each ProtocolResponse.
        long durationNanos = System.nanoTime() - started;
        metrics.record(request.protocol(), request.endpoint(), true, durationNanos);
        return CompletableFuture.completedFuture(new ProtocolExchangeResult(exchangeId, true, template.getId(), responses, callbacks, variables, template.isLoggingEnabled()));
    }

    private void logUnmatched(String exchangeId, ProtocolMessageView request, long durationNanos) {
        // Needs both the global logger switch and the unmatched-and-proxied switch. No template id
        // or response body is logged.
        if (!loggerProperties.isEnabled() || !loggerProperties.isLogUnmatchedAndProxied()) return;
        logger.log(exchangeId, "mock", null, requestLog(request),
                new GenericResponseLog(request.protocol(), request.endpoint(), request.messageType(), null, TimeUnit.NANOSECONDS.toMillis(durationNanos)));
    }

    private void logSentResponse(String exchangeId, ProtocolMessageView request, MockTemplate template, JsonNode response,
                                 Integer responseNumber, Integer responseCount, long started, Long payloadSize) {
        // Gated on the global switch and on the template's own logging flag.
        if (!loggerProperties.isEnabled() || !template.isLoggingEnabled()) return;
        logger.log(exchangeId, "mock", template.getId(), requestLog(request),
                new GenericResponseLog(request.protocol(), request.endpoint(), request.messageType(), response,
                        responseNumber, responseCount, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), payloadSize));
    }

    private GenericRequestLog requestLog(ProtocolMessageView request) {
        return new GenericRequestLog(request.protocol(), request.endpoint(), request.messageType(), request.logFields(), request.payloadSize());
    }

    private List<ProtocolResponse> renderResponses(MockTemplate template, Map<String, String> variables,
                                                   ProtocolMessageView request, String exchangeId, long started) {
        MockResponse custom = null;
        // A configured custom handler runs once per exchange. A null result means the exchange
        // sends no responses, and a non-null result is applied to every rendered document.
        if (CustomMockHandlerService.configured(template)) {
            custom = customHandlers.handle(new ProtocolMockRequest(request), template, variables);
            if (custom == null) return List.of();
        }
        List<JsonNode> documents = template.getResponseDocuments();
        // Without explicit response documents, a single document is derived from the template.
        if (documents == null || documents.isEmpty()) documents = List.of(responseDocument(template));
        int responseCount = documents.size();
        List<ProtocolResponse> rendered = new ArrayList<>(responseCount);
        for (int index = 0; index < responseCount; index++) {
            JsonNode response = documentRenderer.render(documents.get(index), variables);
            if (custom != null) response = customHandlers.apply(custom, response);
            // A separate copy is needed because response is reassigned above, and the logging
            // lambda can capture only effectively final locals.
            JsonNode deliveredResponse = response;
            // Numbering is logged only for multi-response templates. With three documents the
            // second is logged as number 2 of 3, while a single document logs null for both.
            Integer responseNumber = responseCount > 1 ? index + 1 : null;
            Integer loggedResponseCount = responseCount > 1 ? responseCount : null;
            // The delay is read from the rendered document, so variables can drive it. Logging
            // waits for the measured hook, which supplies the payload size.
            rendered.add(ProtocolResponse.measured(response, responseDelay(response),
                    payloadSize -> logSentResponse(exchangeId, request, template, deliveredResponse,
                            responseNumber, loggedResponseCount, started, payloadSize)));
        }
        return List.copyOf(rendered);
    }

    private JsonNode responseDocument(MockTemplate template) {
        // A deep copy of the source's response object leaves the stored source JSON untouched by
        // later changes. Without that object, the response model is converted to a tree.
        JsonNode source = template.getSourceJson();
        return source != null && source.path("response").isObject()
                ? source.path("response").deepCopy()
                : objectMapper.valueToTree(template.getResponse());
    }

    /**
     * A fixed delayMs wins over any range, and a negative value clamps to zero. Otherwise min
     * defaults to 0 and max defaults to min, and max is raised to at least min. For example, min
     * 100 and max 50 gives exactly 100, while min 100 and max 300 draws from 100 to 300 inclusive.
     */
    private long responseDelay(JsonNode response) {
        Long fixed = longValue(response, "delayMs");
        if (fixed != null) return Math.max(0L, fixed);
        Long minimum = longValue(response, "minDelayMs");
        Long maximum = longValue(response, "maxDelayMs");
        if (minimum == null && maximum == null) return 0L;
        long min = Math.max(0L, minimum == null ? 0L : minimum);
        long max = Math.max(min, maximum == null ? min : maximum);
        if (min == max) return min;
        // The upper bound of nextLong is exclusive, so max + 1 makes max reachable. At
        // Long.MAX_VALUE that addition would overflow, so the top value is left out instead.
        return max == Long.MAX_VALUE
                ? ThreadLocalRandom.current().nextLong(min, max)
                : ThreadLocalRandom.current().nextLong(min, max + 1);
    }

    /**
     * Accepts numeric nodes that convert to a long and numeric text with surrounding whitespace,
     * such as " 250 ". Unparsable text, other node types and a non-object document yield null.
     */
    private Long longValue(JsonNode document, String field) {
        if (document == null || !document.isObject()) return null;
        JsonNode value = document.get(field);
        if (value == null || value.isNull()) return null;
        if (value.canConvertToLong()) return value.longValue();
        if (value.isTextual()) {
            try { return Long.parseLong(value.textValue().trim()); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }
}
