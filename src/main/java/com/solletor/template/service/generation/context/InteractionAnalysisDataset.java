package com.solletor.template.service.generation.context;

import com.solletor.logger.model.MockInteraction;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.template.service.PathAndQueryTemplateAnalyzer;
import com.solletor.util.ContentTypeHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Read-only values of one template group. Every list is index-aligned with {@link #interactions()}; every key set
 * is the union of the keys in first-seen order.
 * <p>
 * Path keys are the variable names {@code req.path.segment<i>} (0-based over non-blank segments), query keys are
 * the raw URL-decoded names, and body keys are those of the body extractors.
 */
public final class InteractionAnalysisDataset {

    private final List<MockInteraction> interactions;
    private final Column requestBodies;
    private final Column requestQueries;
    private final Column requestPaths;
    private final Column responseBodies;
    private final Column responseHeaders;

    private InteractionAnalysisDataset(List<MockInteraction> interactions, BodyValueExtractorService extractor) {
        this.interactions = List.copyOf(interactions);
        requestBodies = column(i -> extractor.extract(ContentTypeHelper.requestContentType(i), i.getRequest().getBody()));
        requestQueries = column(i -> PathAndQueryTemplateAnalyzer.parseQuery(i.getRequest().getQuery()));
        requestPaths = column(i -> pathValues(i.getRequest().getPath()));
        responseBodies = column(i -> i.getResponse() == null ? Map.of()
                : extractor.extract(ContentTypeHelper.responseContentType(i), i.getResponse().text("body")));
        responseHeaders = column(i -> i.getResponse() == null ? Map.of() : i.getResponse().stringMap("headers"));
    }

    public static InteractionAnalysisDataset extract(List<MockInteraction> interactions,
                                                     BodyValueExtractorService bodyValueExtractorService) {
        return new InteractionAnalysisDataset(interactions, bodyValueExtractorService);
    }

    public List<MockInteraction> interactions() {
        return interactions;
    }

    public List<Map<String, String>> requestBodies() {
        return requestBodies.values();
    }

    public Set<String> requestBodyKeys() {
        return requestBodies.keys();
    }

    public List<Map<String, String>> requestQueries() {
        return requestQueries.values();
    }

    public Set<String> requestQueryKeys() {
        return requestQueries.keys();
    }

    public List<Map<String, String>> requestPaths() {
        return requestPaths.values();
    }

    public Set<String> requestPathKeys() {
        return requestPaths.keys();
    }

    public List<Map<String, String>> responseBodies() {
        return responseBodies.values();
    }

    public Set<String> responseBodyKeys() {
        return responseBodies.keys();
    }

    public List<Map<String, String>> responseHeaders() {
        return responseHeaders.values();
    }

    public Set<String> responseHeaderKeys() {
        return responseHeaders.keys();
    }

    /** True when no response body of the group gave structured fields (text or JSON scalars only). */
    public boolean hasOnlyScalarResponseBodies() {
        return responseBodies.keys().isEmpty();
    }

    private Column column(Function<MockInteraction, Map<String, String>> reader) {
        List<Map<String, String>> values = interactions.stream().map(reader).toList();
        Set<String> keys = new LinkedHashSet<>();
        values.forEach(map -> keys.addAll(map.keySet()));
        return new Column(values, Collections.unmodifiableSet(keys));
    }

    private static Map<String, String> pathValues(String path) {
        Map<String, String> values = new LinkedHashMap<>();
        String[] segments = PathAndQueryTemplateAnalyzer.splitPath(path);
        for (int index = 0; index < segments.length; index++) {
            values.put("req.path.segment" + index, segments[index]);
        }
        return values;
    }

    private record Column(List<Map<String, String>> values, Set<String> keys) {
    }
}
