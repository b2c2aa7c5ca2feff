package com.solletor.template.service.generation.grouping;

import com.solletor.config.TemplateGenerationProperties;
import com.solletor.logger.model.MockInteraction;
import com.solletor.mock.model.MockResponse;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.util.ContentTypeHelper;
import com.solletor.util.TextSimilarity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Splits a request-shape group into response-shape groups: by status, by body kind (the set of extracted response
 * keys, array positions left out, or text), and optionally text bodies into clusters whose normalised texts reach the
 * text shape similarity threshold. Groups keep first-seen order.
 */
@RequiredArgsConstructor
public final class ResponseShapeClassifier {

    private static final Pattern BINARY_CONTENT_TYPE =
            Pattern.compile("^(image|audio|video|font)/|octet-stream|zip|pdf|protobuf");
    /** Above this many LCS cells, the sliding-window fingerprint estimate replaces the exact LCS. */
    private static final long MAX_LCS_CELLS = 250_000;
    /** An array position in an extracted key: {@code orders.0.id} and {@code orders.2.id} are one key for the shape. */
    private static final Pattern ARRAY_POSITION = Pattern.compile("(^|\\.)\\d+(?=\\.|$)");

    private final BodyValueExtractorService bodyValueExtractorService;
    private final ObjectMapper objectMapper;
    private final TemplateGenerationProperties properties;

    /** True for a recorded textual body that is not a JSON object or array; false for binary or no response. */
    public boolean isTextResponse(MockInteraction interaction) {
        MockResponse response = interaction.getResponse();
        String body = response == null ? null : response.text("body");
        if (body == null || BINARY_CONTENT_TYPE.matcher(
                ContentTypeHelper.responseContentType(interaction).toLowerCase(Locale.ROOT)).find()) {
            return false;
        }
        try {
            return !objectMapper.readTree(body).isContainerNode();
        } catch (JsonProcessingException exception) {
            return true;
        }
    }

    public List<List<MockInteraction>> split(List<MockInteraction> group, boolean compareTexts) {
        List<Cluster> clusters = new ArrayList<>();
        for (MockInteraction interaction : group) {
            MockResponse response = interaction.getResponse();
            Set<String> keys = response == null ? Set.of() : bodyValueExtractorService.extract(
                    ContentTypeHelper.responseContentType(interaction), response.text("body")).keySet().stream()
                    .map(key -> ARRAY_POSITION.matcher(key).replaceAll("$1[]")).collect(Collectors.toSet());
            boolean text = isTextResponse(interaction);
            Shape shape = new Shape(response == null ? null : response.integer("status", 200), keys, text);
            String normalized = compareTexts && text
                    ? TextSimilarity.normalizeTextForSimilarity(response.text("body")) : null;
            clusters.stream()
                    .filter(cluster -> cluster.shape().equals(shape)
                            && (normalized == null || similar(cluster.text(), normalized)))
                    .findFirst()
                    .orElseGet(() -> {
                        Cluster cluster = new Cluster(shape, normalized, new ArrayList<>());
                        clusters.add(cluster);
                        return cluster;
                    })
                    .members().add(interaction);
        }
        return clusters.stream().map(Cluster::members).toList();
    }

    private boolean similar(String left, String right) {
        double threshold = properties.getTextShapeSimilarityThreshold();
        // Equal texts first: both similarity measures give NaN for two empty strings
        if (left.equals(right) || TextSimilarity.alignedEdgeSimilarity(left, right) >= threshold) {
            return true;
        }
        return (long) left.length() * right.length() <= MAX_LCS_CELLS
                ? TextSimilarity.lcsSimilarity(left, right) >= threshold
                : TextSimilarity.fingerprintSimilarity(left, right) >= threshold;
    }

    private record Shape(Integer status, Set<String> keys, boolean text) {
    }

    private record Cluster(Shape shape, String text, List<MockInteraction> members) {
    }
}
