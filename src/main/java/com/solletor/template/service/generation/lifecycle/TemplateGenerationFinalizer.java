/*
 * Turns a populated workspace into the finished MockTemplate by mutating and returning the
 * workspace's own template. It can drop request-derived variables that no response part
 * references. It then de-duplicates variables by name and matchers by location and regex, keeping
 * the first of each in list order. Finally it sets the delay range from the totalTimeMs of
 * interactions that have a response. Pruning runs before de-duplication, so a pruned variable
 * never reaches the template.
 */
package com.solletor.template.service.generation.lifecycle;

import com.solletor.config.TemplateGenerationProperties;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Applies the final template-level pruning, summary metrics, and de-duplication.
 */
@RequiredArgsConstructor
public final class TemplateGenerationFinalizer {

    private final TemplateGenerationProperties properties;

    public MockTemplate finish(TemplateGenerationWorkspace workspace) {
        MockTemplate template = workspace.template();
        // Pruning runs only when the property is false; otherwise every collected variable is
        // kept.
        if (!properties.isGenerateUnusedRequestVariables()) {
            removeUnusedRequestVariables(workspace);
        }
        template.setVariables(deduplicateVariables(workspace.variables()));
        template.setRequestMatchers(deduplicateMatchers(workspace.requestMatchers()));

        // Interactions without a response are skipped. Recorded times of 120, 45 and 300 give a
        // minimum of 45 and a maximum of 300, and with no responses at all both delays become 0.
        long minLatencyMs = workspace.dataset().interactions().stream()
                .filter(interaction -> interaction.getResponse() != null)
                .mapToLong(interaction -> interaction.getResponse().longValue("totalTimeMs"))
                .min()
                .orElse(0L);
        long maxLatencyMs = workspace.dataset().interactions().stream()
                .filter(interaction -> interaction.getResponse() != null)
                .mapToLong(interaction -> interaction.getResponse().longValue("totalTimeMs"))
                .max()
                .orElse(0L);
        template.setMinDelayMs(minLatencyMs);
        template.setMaxDelayMs(maxLatencyMs);
        return template;
    }

    private void removeUnusedRequestVariables(TemplateGenerationWorkspace workspace) {
        MockTemplate template = workspace.template();
        // A variable is removed only when its source starts with "request." and its marker appears
        // in none of the response body, the Kafka key template, the Kafka topic or the header
        // values. Header names are not checked.
        List<TemplateVariable> unused = workspace.variables().stream()
                .filter(this::isRequestVariable)
                .filter(variable -> !isReferencedByResponse(template, variable.getName()))
                .toList();
        workspace.variables().removeAll(unused);
    }

    private boolean isRequestVariable(TemplateVariable variable) {
        return variable != null
                && variable.getSource() != null
                && variable.getSource().startsWith("request.");
    }

    private boolean isReferencedByResponse(MockTemplate template, String variableName) {
        // The match is literal, so a variable named id is found only as "{{id}}"; a spaced form
        // such as "{{ id }}" does not count as a reference.
        String marker = "{{" + variableName + "}}";
        return contains(template.getResponseBodyTemplate(), marker)
                || contains(template.getKafkaResponseKeyTemplate(), marker)
                || contains(template.getKafkaResponseTopic(), marker)
                || safeMap(template.getResponseHeaders()).values().stream()
                .anyMatch(value -> contains(value, marker));
    }

    private List<TemplateVariable> deduplicateVariables(List<TemplateVariable> variables) {
        Map<String, TemplateVariable> byName = new LinkedHashMap<>();
        for (TemplateVariable variable : variables) {
            if (variable != null && variable.getName() != null) {
                // putIfAbsent keeps the first variable seen for each name, and null entries or
                // entries with null names are dropped.
                byName.putIfAbsent(variable.getName(), variable);
            }
        }
        List<TemplateVariable> result = new ArrayList<>(byName.values());
        // Trimming is applied only to the survivors, after de-duplication, so discarded duplicates
        // are never touched.
        result.forEach(TemplateVariable::trimForGeneratedTemplate);
        return result;
    }

    private List<RequestMatcherDefinition> deduplicateMatchers(List<RequestMatcherDefinition> matchers) {
        Map<String, RequestMatcherDefinition> unique = new LinkedHashMap<>();
        for (RequestMatcherDefinition matcher : matchers) {
            if (matcher != null) {
                // The key joins location and regex with "|", so location "query" and regex "a.*"
                // give "query|a.*". A null part becomes the text "null" through string
                // concatenation.
                unique.putIfAbsent(matcher.getLocation() + "|" + matcher.getRegex(), matcher);
            }
        }
        return new ArrayList<>(unique.values());
    }

    private boolean contains(String value, String expected) {
        return value != null && value.contains(expected);
    }

    private Map<String, String> safeMap(Map<String, String> map) {
        return map == null ? Map.of() : map;
    }
}
