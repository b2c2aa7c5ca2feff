/*
 * Exposes recorded-interaction template analysis as a Spring service by building one
 * RecordedInteractionGenerationPipeline when constructed and handing every analyze call to it. The
 * pipeline is held in a final field and shared by all calls. The four-argument constructor
 * supplies a fresh AnchoredTextResponseAnalyzer and default TemplateGenerationProperties. The
 * six-argument constructor is the one Spring injects.
 */
package com.solletor.template.service;

import com.solletor.config.TemplateGenerationProperties;
import com.solletor.logger.model.MockInteraction;
import com.solletor.template.model.TemplateAnalysisResult;
import com.solletor.template.service.generation.RecordedInteractionGenerationPipeline;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecordedInteractionAnalyzer {

    private final RecordedInteractionGenerationPipeline generationPipeline;

    public RecordedInteractionAnalyzer(BodyValueExtractorService bodyValueExtractorService,
                                       ValuePatternDetector valuePatternDetector,
                                       PathAndQueryTemplateAnalyzer pathAndQueryTemplateAnalyzer,
                                       ObjectMapper objectMapper) {
        // Delegates with locally created defaults, so instances built this way ignore any
        // configured generation properties.
        this(
                bodyValueExtractorService,
                valuePatternDetector,
                pathAndQueryTemplateAnalyzer,
                objectMapper,
                new AnchoredTextResponseAnalyzer(),
                new TemplateGenerationProperties()
        );
    }

    /**
     * With two public constructors, this annotation tells Spring which one to use for injection.
     */
    @Autowired
    public RecordedInteractionAnalyzer(BodyValueExtractorService bodyValueExtractorService,
                                       ValuePatternDetector valuePatternDetector,
                                       PathAndQueryTemplateAnalyzer pathAndQueryTemplateAnalyzer,
                                       ObjectMapper objectMapper,
                                       AnchoredTextResponseAnalyzer anchoredTextResponseAnalyzer,
                                       TemplateGenerationProperties templateGenerationProperties) {
        this.generationPipeline = new RecordedInteractionGenerationPipeline(
                bodyValueExtractorService,
                valuePatternDetector,
                pathAndQueryTemplateAnalyzer,
                objectMapper,
                anchoredTextResponseAnalyzer,
                templateGenerationProperties
        );
    }

    public TemplateAnalysisResult analyze(List<MockInteraction> logs) {
        // A null override leaves the algorithm choice to the pipeline.
        return analyze(logs, null);
    }

    public TemplateAnalysisResult analyze(List<MockInteraction> logs, TemplateGenerationAlgorithm algorithmOverride) {
        // The pipeline is built once, so any state it holds is shared across calls.
        return generationPipeline.analyze(logs, algorithmOverride);
    }
}
