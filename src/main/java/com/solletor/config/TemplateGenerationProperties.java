package com.solletor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Runtime configuration for generated mock-template conventions.
 */
@Configuration
@ConfigurationProperties(prefix = "solletor.template-generation")
public class TemplateGenerationProperties {

    public static final double DEFAULT_TEXT_SHAPE_SIMILARITY_THRESHOLD = 0.8;
    public static final int DEFAULT_MIN_OPTION_OBSERVATIONS = 4;
    public static final int DEFAULT_MAX_INFERRED_OPTIONS = 12;
    public static final boolean DEFAULT_GENERATE_UNUSED_REQUEST_VARIABLES = false;

    private volatile double textShapeSimilarityThreshold = DEFAULT_TEXT_SHAPE_SIMILARITY_THRESHOLD;
    private volatile int minOptionObservations = DEFAULT_MIN_OPTION_OBSERVATIONS;
    private volatile int maxInferredOptions = DEFAULT_MAX_INFERRED_OPTIONS;
    private volatile boolean generateUnusedRequestVariables = DEFAULT_GENERATE_UNUSED_REQUEST_VARIABLES;

    public double getTextShapeSimilarityThreshold() {
        return textShapeSimilarityThreshold;
    }

    public void setTextShapeSimilarityThreshold(double value) {
        validateTextShapeSimilarityThreshold(value);
        this.textShapeSimilarityThreshold = value;
    }

    public int getMinOptionObservations() {
        return minOptionObservations;
    }

    public void setMinOptionObservations(int value) {
        validateMinOptionObservations(value);
        this.minOptionObservations = value;
    }

    public int getMaxInferredOptions() {
        return maxInferredOptions;
    }

    public void setMaxInferredOptions(int value) {
        validateMaxInferredOptions(value);
        this.maxInferredOptions = value;
    }

    public boolean isGenerateUnusedRequestVariables() {
        return generateUnusedRequestVariables;
    }

    public void setGenerateUnusedRequestVariables(boolean value) {
        this.generateUnusedRequestVariables = value;
    }

    public synchronized void update(double similarityThreshold, int minimumObservations, int maximumOptions) {
        update(similarityThreshold, minimumObservations, maximumOptions, generateUnusedRequestVariables);
    }

    public synchronized void update(double similarityThreshold, int minimumObservations, int maximumOptions, boolean includeUnusedRequestVariables) {
        validateTextShapeSimilarityThreshold(similarityThreshold);
        validateMinOptionObservations(minimumObservations);
        validateMaxInferredOptions(maximumOptions);
        this.textShapeSimilarityThreshold = similarityThreshold;
        this.minOptionObservations = minimumObservations;
        this.maxInferredOptions = maximumOptions;
        this.generateUnusedRequestVariables = includeUnusedRequestVariables;
    }

    private static void validateTextShapeSimilarityThreshold(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Text shape similarity threshold must be between 0 and 1");
        }
    }

    private static void validateMinOptionObservations(int value) {
        if (value < 2) {
            throw new IllegalArgumentException("Minimum option observations must be at least 2");
        }
    }

    private static void validateMaxInferredOptions(int value) {
        if (value < 2) {
            throw new IllegalArgumentException("Maximum inferred options must be at least 2");
        }
    }
}
