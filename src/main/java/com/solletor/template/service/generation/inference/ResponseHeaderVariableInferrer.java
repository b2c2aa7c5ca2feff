/*
 * Replaces response header values in the template with placeholders. Nothing happens when the
 * template has no headers. Each recorded header name that is not on the ignore list gets its
 * values collected from every interaction. The code first tries a request body, query or path key
 * whose values match pair by pair. Failing that, it falls back to a generated "gen.header."
 * variable when the values look dynamic, form an option set, or the name marks the header as a
 * request, trace or correlation id. The placeholder is written with put, which replaces an
 * existing entry or adds a new one.
 */
package com.solletor.template.service.generation.inference;

import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ResponseHeaderVariableInferrer {

    /**
     * Checked in lower case; headers in this set are never made into variables, whatever their
     * values.
     */
    private static final Set<String> IGNORED_HEADERS = Set.of(
            "content-type",
            "cache-control",
            "server",
            "date",
            "vary",
            "connection",
            "content-length",
            "transfer-encoding"
    );

    private final TemplateVariableInferenceSupport support;

    public void infer(TemplateGenerationWorkspace workspace) {
        MockTemplate template = workspace.template();
        InteractionAnalysisDataset dataset = workspace.dataset();
        if (template.getResponseHeaders() == null || template.getResponseHeaders().isEmpty()) {
            return;
        }

        for (String header : dataset.responseHeaderKeys()) {
            // Only the ignore check is case-insensitive; the per-interaction lookup below uses the
            // header name exactly as recorded.
            if (header == null || IGNORED_HEADERS.contains(header.toLowerCase(Locale.ROOT))) {
                continue;
            }

            // One entry per interaction, null where that response lacks the header, which keeps
            // the index alignment that the correlation check depends on.
            List<String> values = dataset.responseHeaders()
                    .stream()
                    .map(headers -> headers.get(header))
                    .toList();
            // Passing false means the matching request value need not already be a registered
            // variable; its name is used in the placeholder anyway.
            String correlatedVariable = support.correlatedRequestVariable(
                    workspace, dataset.responseHeaders(), header, false);
            if (correlatedVariable != null) {
                template.getResponseHeaders().put(header, "{{" + correlatedVariable + "}}");
                continue;
            }

            // A header with an id-like name becomes a variable even when its values are identical
            // or repeat, for example "X-Request-Id" with the same value in both responses.
            if (!support.shouldBeGeneratedVariable(values) && !isAlwaysDynamic(header)) {
                continue;
            }

            String variableName = "gen.header." + support.sanitize(header);
            if (!support.variableExists(workspace.variables(), variableName)) {
                workspace.variables().add(support.generatedVariable(variableName, values));
            }
            template.getResponseHeaders().put(header, "{{" + variableName + "}}");
        }
    }

    /**
     * Matches substrings of the lower-cased name, so "X-Trace-Id", "traceparent" and
     * "X-Correlation-ID" all count.
     */
    private boolean isAlwaysDynamic(String header) {
        String normalized = header.toLowerCase(Locale.ROOT);
        return normalized.contains("request-id")
                || normalized.contains("trace")
                || normalized.contains("correlation");
    }
}
