package com.solletor.template.service.generation.context;

import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable generation state of one template group: the draft, its read-only dataset, and the request matchers and
 * variables collected by the stages until the finalizer writes them into the template.
 */
public final class TemplateGenerationWorkspace {

    private final MockTemplate template;
    private final InteractionAnalysisDataset dataset;
    private final List<RequestMatcherDefinition> requestMatchers = new ArrayList<>();
    private final List<TemplateVariable> variables = new ArrayList<>();

    public TemplateGenerationWorkspace(MockTemplate template, InteractionAnalysisDataset dataset) {
        this.template = template;
        this.dataset = dataset;
    }

    public MockTemplate template() {
        return template;
    }

    public InteractionAnalysisDataset dataset() {
        return dataset;
    }

    public List<RequestMatcherDefinition> requestMatchers() {
        return requestMatchers;
    }

    public List<TemplateVariable> variables() {
        return variables;
    }
}
