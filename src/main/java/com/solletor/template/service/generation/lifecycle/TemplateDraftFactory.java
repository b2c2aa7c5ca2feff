/*
 * Builds the starting MockTemplate and generation workspace for one group of recorded
 * interactions. The first interaction supplies the method, request body, raw query, request
 * headers and the response status, headers and body. The path and query analyzer looks at the
 * whole group to produce the path regex plus request matchers and variables. The workspace pairs
 * the template with a dataset extracted from all interactions, and the analyzer output is appended
 * to its lists for later steps to refine.
 */
package com.solletor.template.service.generation.lifecycle;

import com.solletor.logger.model.MockInteraction;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateRequestSample;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.template.service.PathAndQueryTemplateAnalyzer;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TemplateDraftFactory {

    private final BodyValueExtractorService bodyValueExtractorService;
    private final PathAndQueryTemplateAnalyzer pathAndQueryTemplateAnalyzer;

    /**
     * Prepares isolated mutable generation state for one template group.
     */
    public TemplateGenerationWorkspace create(List<MockInteraction> interactions) {
        // getFirst throws on an empty list and the sample's request is dereferenced without a
        // check, so callers must pass at least one interaction that has a request.
        MockInteraction sample = interactions.getFirst();

        MockTemplate template = new MockTemplate();
        template.setId(UUID.randomUUID().toString());
        template.setMethod(nullSafe(sample.getRequest().getMethod()));
        // For method "GET" this gives "GET__" followed by the random id and ".json". An absent
        // method becomes "" and yields a name starting with "__".
        template.setFileName(template.getMethod() + "__" + template.getId() + ".json");
        template.setRequestBodyTemplate(nullSafe(sample.getRequest().getBody()));
        // Without a recorded response, the status defaults to 200, the headers to an empty map and
        // the body to "". A response that lacks a status also gets 200.
        template.setResponseStatus(sample.getResponse() == null ? 200 : sample.getResponse().integer("status", 200));
        template.setResponseHeaders(sample.getResponse() == null ? Map.of() : sample.getResponse().stringMap("headers"));
        template.setResponseBodyTemplate(sample.getResponse() == null ? "" : nullSafe(sample.getResponse().text("body")));

        PathAndQueryTemplateAnalyzer.PathAnalysisResult path = pathAndQueryTemplateAnalyzer.analyzePaths(interactions);
        PathAndQueryTemplateAnalyzer.QueryAnalysisResult query = pathAndQueryTemplateAnalyzer.analyzeQuery(interactions);
        template.setPathRegex(path.getPathRegex());
        // Only the path template comes from the group analysis. The query template is the first
        // sample's raw query, and query analysis contributes only matchers and variables.
        template.setQueryTemplate(nullSafe(sample.getRequest().getQuery()));

        TemplateRequestSample requestSample = template.getRequestSample();
        requestSample.setMethod(template.getMethod());
        requestSample.setPath(sample.getRequest().getPath());
        // Headers are copied into a new LinkedHashMap, so the sample's map keeps their order and
        // can be changed apart from the interaction's map.
        requestSample.setHeaders(new LinkedHashMap<>(safeMap(sample.getRequest().getHeaders())));

        InteractionAnalysisDataset dataset =
                InteractionAnalysisDataset.extract(interactions, bodyValueExtractorService);
        TemplateGenerationWorkspace workspace = new TemplateGenerationWorkspace(template, dataset);
        // Path entries are added before query entries, and the finalizer's de-duplication keeps
        // the first entry for each key, so path results win on a clash.
        workspace.requestMatchers().addAll(path.getRequestMatchers());
        workspace.requestMatchers().addAll(query.getRequestMatchers());
        workspace.variables().addAll(path.getVariables());
        workspace.variables().addAll(query.getVariables());
        return workspace;
    }

    private Map<String, String> safeMap(Map<String, String> map) {
        return map == null ? Map.of() : map;
    }

    private String nullSafe(String value) {
        return value == null ? "" : value;
    }
}
