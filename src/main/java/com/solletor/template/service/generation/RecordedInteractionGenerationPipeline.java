package com.solletor.template.service.generation;

import com.solletor.config.TemplateGenerationProperties;
import com.solletor.logger.model.MockInteraction;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateAnalysisResult;
import com.solletor.template.service.AnchoredTextResponseAnalyzer;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.template.service.PathAndQueryTemplateAnalyzer;
import com.solletor.template.service.TemplateGenerationAlgorithm;
import com.solletor.template.service.ValuePatternDetector;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;
import com.solletor.template.service.generation.grouping.ResponseShapeClassifier;
import com.solletor.template.service.generation.inference.RequestBodyVariableInferrer;
import com.solletor.template.service.generation.inference.ResponseBodyVariableInferrer;
import com.solletor.template.service.generation.inference.ResponseHeaderVariableInferrer;
import com.solletor.template.service.generation.inference.TemplateVariableInferenceSupport;
import com.solletor.template.service.generation.inference.TextResponseVariableInferrer;
import com.solletor.template.service.generation.lifecycle.TemplateDraftFactory;
import com.solletor.template.service.generation.lifecycle.TemplateGenerationFinalizer;
import com.solletor.util.PathHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns recorded interactions into one template per group.
 * <p>
 * Interactions are grouped by request shape (method, segment count and every literal, non-dynamic segment), then
 * split by response shape. Each group is drafted, then request body variables are inferred before the response
 * body (response correlation needs the existing request variables), then response headers, and the finalizer
 * runs last. {@code swlr-lcs} adds the text route: similarity split of text bodies and text variables; {@code legacy}
 * (also for {@code null}) keeps text bodies literal. The properties are read at analysis time.
 */
public final class RecordedInteractionGenerationPipeline {

    private final TemplateDraftFactory draftFactory;
    private final ResponseShapeClassifier responseShapeClassifier;
    private final RequestBodyVariableInferrer requestBodyInferrer;
    private final ResponseBodyVariableInferrer responseBodyInferrer;
    private final TextResponseVariableInferrer textResponseInferrer;
    private final ResponseHeaderVariableInferrer responseHeaderInferrer;
    private final TemplateGenerationFinalizer finalizer;

    public RecordedInteractionGenerationPipeline(BodyValueExtractorService bodyValueExtractorService,
                                                 ValuePatternDetector valuePatternDetector,
                                                 PathAndQueryTemplateAnalyzer pathAndQueryTemplateAnalyzer,
                                                 ObjectMapper objectMapper,
                                                 AnchoredTextResponseAnalyzer anchoredTextResponseAnalyzer,
                                                 TemplateGenerationProperties properties) {
        TemplateVariableInferenceSupport support = new TemplateVariableInferenceSupport(valuePatternDetector, properties);
        draftFactory = new TemplateDraftFactory(bodyValueExtractorService, pathAndQueryTemplateAnalyzer);
        responseShapeClassifier = new ResponseShapeClassifier(bodyValueExtractorService, objectMapper, properties);
        requestBodyInferrer = new RequestBodyVariableInferrer(support);
        responseBodyInferrer = new ResponseBodyVariableInferrer(support);
        textResponseInferrer = new TextResponseVariableInferrer(
                anchoredTextResponseAnalyzer, valuePatternDetector, responseShapeClassifier, support);
        responseHeaderInferrer = new ResponseHeaderVariableInferrer(support);
        finalizer = new TemplateGenerationFinalizer(properties);
    }

    public TemplateAnalysisResult analyze(List<MockInteraction> interactions, TemplateGenerationAlgorithm algorithm) {
        boolean textRoute = algorithm == TemplateGenerationAlgorithm.SWLR_LCS;
        Map<List<String>, List<MockInteraction>> byRequestShape = new LinkedHashMap<>();
        for (MockInteraction interaction : interactions) {
            if (interaction != null && interaction.getRequest() != null) {
                byRequestShape.computeIfAbsent(requestShape(interaction.getRequest()), shape -> new ArrayList<>())
                        .add(interaction);
            }
        }
        TemplateAnalysisResult result = new TemplateAnalysisResult();
        for (List<MockInteraction> requestGroup : byRequestShape.values()) {
            for (List<MockInteraction> group : responseShapeClassifier.split(requestGroup, textRoute)) {
                result.addTemplate(generate(group, textRoute));
            }
        }
        return result;
    }

    private MockTemplate generate(List<MockInteraction> group, boolean textRoute) {
        TemplateGenerationWorkspace workspace = draftFactory.create(group);
        requestBodyInferrer.infer(workspace);
        if (textRoute && textResponseInferrer.canInfer(workspace)) {
            textResponseInferrer.infer(workspace);
        } else {
            responseBodyInferrer.infer(workspace);
        }
        responseHeaderInferrer.infer(workspace);
        return finalizer.finish(workspace);
    }

    /** Method, then each path segment, {@code null} for a dynamic one. */
    private static List<String> requestShape(HttpMockRequest request) {
        List<String> shape = new ArrayList<>();
        shape.add(request.getMethod());
        for (String segment : PathAndQueryTemplateAnalyzer.splitPath(request.getPath())) {
            shape.add(PathHelper.isDynamicPathSegment(segment) ? null : segment);
        }
        return shape;
    }
}
