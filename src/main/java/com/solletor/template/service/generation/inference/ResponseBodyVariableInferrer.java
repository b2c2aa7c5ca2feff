/*
 * Replaces values in the response-body template with placeholders. For each response key it first
 * looks for a request body, query or path variable already in the workspace whose values equal the
 * response values pair by pair. If one is found, that request variable's placeholder takes the
 * place of the first response's value. Otherwise, if the values look dynamic or form a small
 * repeating option set, a "gen." variable is registered once and the first non-null value is
 * replaced. Each replacement rewrites the shared template body, so later keys work on the result
 * of earlier ones.
 */
package com.solletor.template.service.generation.inference;

import com.solletor.template.model.MockTemplate;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ResponseBodyVariableInferrer {

    private final TemplateVariableInferenceSupport support;

    public void infer(TemplateGenerationWorkspace workspace) {
        MockTemplate template = workspace.template();
        InteractionAnalysisDataset dataset = workspace.dataset();
        List<Map<String, String>> responseBodies = dataset.responseBodies();

        for (String responseKey : dataset.responseBodyKeys()) {
            // Passing true counts only request variables already in the workspace, so request-side
            // inference has to run before this for those correlations to be found.
            String correlatedVariable = support.correlatedRequestVariable(
                    workspace, responseBodies, responseKey, true);
            if (correlatedVariable != null) {
                // The value is read from the first response body; if it is null or blank,
                // replaceJsonValue returns the template unchanged.
                replaceResponseValue(
                        template,
                        support.valueOf(responseBodies.getFirst(), responseKey),
                        correlatedVariable
                );
                continue;
            }

            List<String> values = support.valuesForKey(responseBodies, responseKey);
            if (!support.shouldBeGeneratedVariable(values)) {
                continue;
            }

            // sanitize turns every character other than a letter, digit, underscore, dot or dash
            // into an underscore, so the key "a b" becomes "gen.a_b".
            String variableName = "gen." + support.sanitize(responseKey);
            if (!support.variableExists(workspace.variables(), variableName)) {
                workspace.variables().add(support.generatedVariable(variableName, values));
            }
            replaceResponseValue(
                    template,
                    support.firstNonNull(values),
                    variableName
            );
        }
    }

    /**
     * Wraps the name in double braces and swaps every whole JSON value equal to originalValue,
     * trying the quoted form before the raw form.
     */
    private void replaceResponseValue(MockTemplate template,
                                      String originalValue,
                                      String variableName) {
        template.setResponseBodyTemplate(
                support.replaceJsonValue(
                        template.getResponseBodyTemplate(),
                        originalValue,
                        "{{" + variableName + "}}"
                )
        );
    }
}
