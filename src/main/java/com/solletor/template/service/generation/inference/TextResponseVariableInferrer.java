/*
 * Builds a templated body for plain text responses. canInfer allows this only for at least two
 * interactions whose bodies are all scalar and all classified as text. infer gathers each response
 * body, with a missing one becoming "", and has the anchored analyzer split them into literal and
 * varying segments. The template is then rebuilt: literals are copied, and each varying segment
 * uses, in order, a variable already chosen for identical values, a matching request variable, a
 * new generated text variable if its values qualify, or else the first response's text. The
 * template body is replaced only when the analysis is complete and has segments.
 */
package com.solletor.template.service.generation.inference;

import com.solletor.logger.model.MockInteraction;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.service.AnchoredTextResponseAnalyzer;
import com.solletor.template.service.ValuePatternDetector;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;
import com.solletor.template.service.generation.grouping.ResponseShapeClassifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TextResponseVariableInferrer {

    private static final int MAX_VARIABLE_LENGTH = 65_536;
    /**
     * Past this many generated names, segments without a variable keep the first response's text.
     */
    private static final int MAX_GENERATED_VARIABLES = 512;

    private final AnchoredTextResponseAnalyzer textAnalyzer;
    private final ValuePatternDetector patternDetector;
    private final ResponseShapeClassifier responseShapeClassifier;
    private final TemplateVariableInferenceSupport support;

    public boolean canInfer(TemplateGenerationWorkspace workspace) {
        InteractionAnalysisDataset dataset = workspace.dataset();
        return dataset.interactions().size() >= 2
                && dataset.hasOnlyScalarResponseBodies()
                && dataset.interactions().stream().allMatch(responseShapeClassifier::isTextResponse);
    }

    public void infer(TemplateGenerationWorkspace workspace) {
        MockTemplate template = workspace.template();
        List<TemplateVariable> variables = workspace.variables();
        List<String> responseBodies = workspace.dataset().interactions()
                .stream()
                .map(this::responseBody)
                .map(support::nullSafe)
                .toList();
        var analysis = textAnalyzer.analyze(responseBodies);
        if (!analysis.complete() || analysis.segments().isEmpty()) {
            return;
        }

        StringBuilder responseTemplate = new StringBuilder(responseBodies.getFirst().length());
        // Segments with identical values across responses share one variable
        Map<List<String>, String> variablesByValues = new LinkedHashMap<>();
        int generatedIndex = 1;
        for (var segment : analysis.segments()) {
            if (segment.literal()) {
                responseTemplate.append(segment.text());
                continue;
            }

            List<String> values = segment.values();
            // Identical value lists reuse the name already chosen, so a repeated segment gets
            // neither a second correlation lookup nor a second variable.
            String variableName = variablesByValues.get(values);
            if (variableName == null) {
                // This overload needs exact list equality with a request key's values and an
                // already registered variable.
                variableName = support.correlatedRequestVariable(workspace, values);
            }
            if (variableName == null
                    && generatedIndex <= MAX_GENERATED_VARIABLES
                    && isSafeVariable(values)) {
                // Skips taken names; if gen.responseText1 already exists, the next candidate is
                // gen.responseText2, and the counter advances on every try.
                do {
                    variableName = "gen.responseText" + generatedIndex++;
                } while (support.variableExists(variables, variableName));
                variables.add(support.generatedTextVariable(variableName, values));
            }
            if (variableName == null) {
                // Without a variable the segment falls back to the first response's value, so the
                // template reproduces that response.
                responseTemplate.append(values.getFirst());
                continue;
            }
            // List.copyOf gives an unmodifiable key that stays equal to later segments with the
            // same values.
            variablesByValues.put(List.copyOf(values), variableName);
            responseTemplate.append("{{").append(variableName).append("}}");
        }
        template.setResponseBodyTemplate(responseTemplate.toString());
    }

    /**
     * Requires at least two values, no nulls or blanks, at least two distinct values and none over
     * the length limit. The values must also form an option set, share a timestamp format, or all
     * look dynamic.
     */
    private boolean isSafeVariable(List<String> values) {
        if (values == null
                || values.size() < 2
                || values.stream().anyMatch(Objects::isNull)
                || values.stream().distinct().count() < 2
                || values.stream().mapToInt(String::length).max().orElse(0) > MAX_VARIABLE_LENGTH) {
            return false;
        }

        return values.stream().noneMatch(String::isBlank)
                && (support.isOptionCandidate(values)
                || patternDetector.detectTimestampFormat(values) != null
                || values.stream().allMatch(patternDetector::isLikelyDynamic));
    }

    private String responseBody(MockInteraction interaction) {
        // A missing interaction or response yields an empty body.
        return interaction == null || interaction.getResponse() == null
                ? ""
                : interaction.getResponse().text("body");
    }
}
