/*
 * Turns request-body fields whose recorded values vary and look dynamic into "req.body."
 * variables, and adds a body matcher for each of them. For every key, the support class collects
 * one value per interaction, decides whether the key should be a variable, picks a type and
 * supplies the value regex. The workspace's variable and matcher lists are appended to in place.
 */
package com.solletor.template.service.generation.inference;

import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;

import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RequestBodyVariableInferrer {

    private final TemplateVariableInferenceSupport support;

    public void infer(TemplateGenerationWorkspace workspace) {
        InteractionAnalysisDataset dataset = workspace.dataset();

        for (String key : dataset.requestBodyKeys()) {
            List<String> values = support.valuesForKey(dataset.requestBodies(), key);
            if (!support.shouldBeVariable(values)) {
                continue;
            }

            String variableName = "req.body." + key;
            String type = support.mostSpecificType(values);

            // A variable name is registered only once, but the matcher below is appended whether
            // or not the variable was already present.
            if (!support.variableExists(workspace.variables(), variableName)) {
                workspace.variables()
                        .add(support.requestVariable(variableName, "request.body." + key, values));
            }

            // Matches the field by its last key segment, with the value optionally quoted
            workspace.requestMatchers().add(new RequestMatcherDefinition(
                    "body",
                    "\"" + Pattern.quote(support.lastSegment(key)) + "\"\\s*:\\s*\"?("
                            + support.regexForValues(values, type) + ")\"?"
            ));
        }
    }
}
