package com.solletor.mock.service;

import com.solletor.logger.model.LogEntry;
import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockResponse;
import com.solletor.plugin.CustomMockHandler;
import com.solletor.plugin.service.JavaSourcePluginRegistry;
import com.solletor.protocol.runtime.ProtocolRouteMatch;
import com.solletor.protocol.runtime.ProtocolRoutingService;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.TemplateRenderer;
import com.solletor.util.VariableResolver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Renders {@link MockResponse} instances from templates and matched HTTP requests.
 *
 * <p>Responsible for all transformation from a {@link MockTemplate} definition into a
 * concrete {@link MockResponse}:
 * <ul>
 *   <li><strong>Request matching</strong> – determines which template (if any) matches the
 *       incoming {@link HttpMockRequest} via the {@link ProtocolRoutingService}.
 *       Also supports matching against a draft template.</li>
 *   <li><strong>Custom-handler dispatch</strong> – when a template declares a
 *       {@code customHandler}, the registered {@link CustomMockHandler}
 *       produces the response instead of the default template rendering path.</li>
 *   <li><strong>Default rendering</strong> – builds the response from the template's
 *       {@code status}, {@code responseHeaders} (each rendered via
 *       {@link TemplateRenderer}), and {@code responseBodyTemplate} (also
 *       rendered). The {@code Content-Type} header is copied into the
 *       response's {@code contentType} entry.</li>
 *   <li><strong>Callbacks</strong> – after the response is assembled but before it is
 *       returned, any callbacks declared on the template are fired via
 *       {@link CallbackService#executeCallbacks}.</li>
 * </ul>
 *
 * <p>Before rendering, the rendering context is built from the request by
 * {@link VariableResolutionService} and then extended by {@link VariableGeneratorService}
 * for template variables with generated values.
 */
@Service
public class MockResponseRenderer {

    private final VariableGeneratorService variableGeneratorService;
    private final VariableResolutionService variableResolutionService;
    private final TemplateRenderer templateRenderer;
    private final ProtocolRoutingService protocolRoutingService;
    private final LatencySimulationService latencySimulationService;
    private final CallbackService callbackService;
    private final JavaSourcePluginRegistry pluginRegistry;

    private static final String DEFAULT_CONTENT_TYPE = "text/html; charset=utf-8";

    public MockResponseRenderer(VariableGeneratorService variableGeneratorService,
                                VariableResolutionService variableResolutionService,
                                TemplateRenderer templateRenderer,
                                ProtocolRoutingService protocolRoutingService,
                                LatencySimulationService latencySimulationService,
                                CallbackService callbackService,
                                JavaSourcePluginRegistry pluginRegistry) {
        this.variableGeneratorService = variableGeneratorService;
        this.variableResolutionService = variableResolutionService;
        this.templateRenderer = templateRenderer;
        this.protocolRoutingService = protocolRoutingService;
        this.latencySimulationService = latencySimulationService;
        this.callbackService = callbackService;
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * Returns the template that matches {@code request}, or {@code null} if no template matches.
     */
    public MockTemplate getMatchedTemplate(HttpMockRequest request) {
        return protocolRoutingService.findHttp(request)
                .map(ProtocolRouteMatch::template)
                .orElse(null);
    }

    /**
     * Renders the response for {@code template} using values extracted from {@code request}.
     * An exchange ID is generated when the template has enabled callbacks.
     */
    public MockResponse render(HttpMockRequest request, MockTemplate template) {
        return render(request, template, hasEnabledCallbacks(template) ? LogEntry.newExchangeId() : null);
    }

    /**
     * Matches the request against the given draft only; returns null when it does not match.
     */
    public MockTemplate getMatchedDraft(HttpMockRequest request, MockTemplate draft) {
        return protocolRoutingService.matchDraft(request, draft)
                .map(ProtocolRouteMatch::template)
                .orElse(null);
    }

    /**
     * Null entries are skipped; a single enabled callback is enough.
     */
    public static boolean hasEnabledCallbacks(MockTemplate template) {
        if (template == null || template.getCallbacks() == null) return false;
        for (CallbackDefinition callback : template.getCallbacks()) {
            if (callback != null && callback.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the template is null or its custom handler produces no response; callbacks
     * and delay then do not run. A null exchange ID is passed through to the callbacks unchanged.
     */
    public MockResponse render(HttpMockRequest request, MockTemplate template, String exchangeId) {
        if (template == null) return null;

        // An empty map is passed in place of route-match variables. Order matters: request values
        // come first, then generated values, then references between variables, so a variable may
        // refer to a generated one.
        Map<String, String> variables = variableResolutionService.resolve(request, template.getVariables(), Map.of());
        MockResponse response = null;

        // Populate generated variables
        variableGeneratorService.populateGenerated(template.getVariables(), variables);

        // Resolve references between variables
        VariableResolver.resolveVariables(variables);

        // Use custom handler if configured
        if (template.getCustomHandler() != null && !template.getCustomHandler().isBlank()) {
            // A named handler that is missing or does not support this request leaves the response
            // null; there is no fallback to default rendering. A blank name counts as no handler.
            CustomMockHandler handler = pluginRegistry.getMockHandler(template.getCustomHandler()).orElse(null);
            if (handler != null && handler.supports(request, template)) {
                response = handler.handle(request, template, variables);
            }
        } else {
            // Default rendering
            response = new MockResponse();
            response.put("status", template.getResponseStatus());

            // Keeps the header order defined in the template.
            Map<String, String> renderedHeaders = new LinkedHashMap<>();
            if (template.getResponseHeaders() != null) {
                for (Map.Entry<String, String> entry : template.getResponseHeaders().entrySet()) {
                    String renderedValue = templateRenderer.render(entry.getValue(), variables);
                    renderedHeaders.put(entry.getKey(), renderedValue);
                }
            }
            response.put("headers", renderedHeaders);
            // Only the exact spellings "Content-Type" and "content-type" are checked, in that
            // order. Any other casing falls back to the default content type.
            response.put("contentType", renderedHeaders.getOrDefault("Content-Type",
                    renderedHeaders.getOrDefault("content-type", DEFAULT_CONTENT_TYPE)));

            String renderedBody = templateRenderer.render(template.getResponseBodyTemplate(), variables);
            response.put("body", renderedBody);
        }

        if (response == null) return null;
        // Callbacks are triggered before the simulated delay, so they start before the caller
        // receives the delayed response.
        callbackService.executeCallbacks(template, request, variables, exchangeId);
        // The delay comes from the template's own delay fields and blocks this thread before the
        // response is returned.
        latencySimulationService.simulate(template);

        return response;
    }
}
