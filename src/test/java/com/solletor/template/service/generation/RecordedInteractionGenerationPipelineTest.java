package com.solletor.template.service.generation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.solletor.config.JacksonConfig;
import com.solletor.config.TemplateGenerationProperties;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.model.MockInteraction;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.model.TemplateVariableOption;
import com.solletor.template.service.AnchoredTextResponseAnalyzer;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.template.service.PathAndQueryTemplateAnalyzer;
import com.solletor.template.service.TemplateGenerationAlgorithm;
import com.solletor.template.service.ValuePatternDetector;
import com.solletor.template.service.extractors.JsonBodyValueExtractor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class RecordedInteractionGenerationPipelineTest {

    private final ObjectMapper mapper = new JacksonConfig().objectMapper();
    private final ValuePatternDetector detector = new ValuePatternDetector();
    private final RecordedInteractionGenerationPipeline pipeline = new RecordedInteractionGenerationPipeline(
            new BodyValueExtractorService(List.of(new JsonBodyValueExtractor(mapper))), detector,
            new PathAndQueryTemplateAnalyzer(detector), mapper, new AnchoredTextResponseAnalyzer(),
            new TemplateGenerationProperties());

    /** The four entries of GenerationGuideLogsController give the guide template. */
    @ParameterizedTest
    @EnumSource(TemplateGenerationAlgorithm.class)
    void generatesTheGuideTemplate(TemplateGenerationAlgorithm algorithm) throws Exception {
        String root = "/guide-orders-" + UUID.randomUUID();
        String[] accounts = {"501", "504", "502", "503"};
        String[] customers = {"703", "701", "704", "702"};
        Instant now = Instant.parse("2025-01-02T03:04:05Z");
        List<MockInteraction> interactions = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String orderId = String.valueOf(101 + i);
            String body = "{\"orderId\":\"" + orderId + "\",\"account\":\"" + accounts[i] + "\",\"customerId\":\""
                    + customers[i] + "\",\"state\":\"" + (i == 2 ? "waiting" : "ready") + "\",\"createdAt\":\""
                    + now.plusSeconds(i) + "\"}";
            interactions.add(recorded("POST", root + "/" + orderId, "account=" + accounts[i],
                    "{\"customer\":{\"id\":\"" + customers[i] + "\"}}", body, 10L * (i + 1)));
        }

        List<MockTemplate> templates = pipeline.analyze(interactions, algorithm).getTemplates();

        assertThat(templates).hasSize(1);
        MockTemplate template = templates.getFirst();
        assertThat(template.getMethod()).isEqualTo("POST");
        assertThat(template.getPathRegex()).isEqualTo("^" + root + "/(\\d+)$");
        assertThat(template.getRequestMatchers()).extracting(RequestMatcherDefinition::getLocation,
                RequestMatcherDefinition::getRegex).containsExactly(
                tuple("path", "^/[^/]+/([^/]+)$"),
                tuple("query", "(?:^|&)\\Qaccount\\E=([^&]+)"),
                tuple("body", "\"\\Qid\\E\"\\s*:\\s*\"?(\\d+)\"?"));
        assertThat(template.getRequestSample().getPath()).isEqualTo(root + "/101");
        assertThat(template.getQueryTemplate()).isEqualTo("account=501");
        assertThat(template.getRequestBodyTemplate()).isEqualTo("{\"customer\":{\"id\":\"703\"}}");
        assertThat(template.getResponseBodyTemplate()).isEqualTo("{\"orderId\":\"{{req.path.segment1}}\","
                + "\"account\":\"{{req.query.account}}\",\"customerId\":\"{{req.body.customer.id}}\","
                + "\"state\":\"{{gen.state}}\",\"createdAt\":\"{{gen.createdAt}}\"}");
        assertThat(template.getVariables()).extracting(TemplateVariable::getName, TemplateVariable::getSource,
                TemplateVariable::getGenerator).containsExactly(
                tuple("req.path.segment1", "request.path.segment1", null),
                tuple("req.query.account", "request.query.account", null),
                tuple("req.body.customer.id", "request.body.customer.id", null),
                tuple("gen.state", "generated", "option"),
                tuple("gen.createdAt", "generated", "currentTime"));
        assertThat(template.getVariables().get(3).getOptions()).extracting(TemplateVariableOption::getValue,
                TemplateVariableOption::getWeight).containsExactly(tuple("ready", 3.0), tuple("waiting", 1.0));
        assertThat(template.getVariables().get(4).getFormat()).isEqualTo("yyyy-MM-dd'T'HH:mm:ssXXX");
        assertThat(List.of(template.getMinDelayMs(), template.getMaxDelayMs())).containsExactly(10L, 40L);
    }

    /** Request shapes never share a template; text bodies split by similarity only with swlr-lcs. */
    @Test
    void groupsByRequestShapeAndTextShape() throws Exception {
        List<MockInteraction> interactions = List.of(
                recorded("GET", "/items/1", null, null, "Order 1 is ready for pickup at the main desk", 1),
                recorded("GET", "/items/2/notes", null, null, "{\"note\":\"a\"}", 1),
                recorded("GET", "/items/2", null, null, "Order 2 is ready for pickup at the main desk", 1),
                recorded("GET", "/items/3", null, null, "Internal failure: the warehouse did not answer", 1));

        List<MockTemplate> legacy = pipeline.analyze(interactions, TemplateGenerationAlgorithm.LEGACY).getTemplates();
        List<MockTemplate> text = pipeline.analyze(interactions, TemplateGenerationAlgorithm.SWLR_LCS).getTemplates();

        assertThat(legacy).extracting(MockTemplate::getPathRegex).containsExactly("^/items/(\\d+)$", "^/items/2/notes$");
        assertThat(text).extracting(MockTemplate::getPathRegex)
                .containsExactly("^/items/(\\d+)$", "^/items/3$", "^/items/2/notes$");
        assertThat(text.getFirst().getResponseBodyTemplate())
                .isEqualTo("Order {{req.path.segment1}} is ready for pickup at the main desk");
    }

    /** Responses that differ only in array length share one template. */
    @Test
    void arrayLengthsShareOneTemplate() throws Exception {
        List<MockInteraction> interactions = List.of(
                recorded("GET", "/api/users/1/orders", null, null, "{\"orders\":[{\"id\":\"a1\"}]}", 1),
                recorded("GET", "/api/users/2/orders", null, null,
                        "{\"orders\":[{\"id\":\"b1\"},{\"id\":\"b2\"},{\"id\":\"b3\"}]}", 1));

        assertThat(pipeline.analyze(interactions, TemplateGenerationAlgorithm.LEGACY).getTemplates())
                .extracting(MockTemplate::getPathRegex).containsExactly("^/api/users/(\\d+)/orders$");
    }

    /** An id that is the common prefix of the others still matches the generated path. */
    @Test
    void pathRegexMatchesAnIdThatPrefixesTheOthers() throws Exception {
        List<MockInteraction> interactions = List.of(recorded("GET", "/items/ord7", null, null, "{\"kind\":\"box\"}", 1),
                recorded("GET", "/items/ord77", null, null, "{\"kind\":\"box\"}", 1));

        assertThat("/items/ord7").matches(
                pipeline.analyze(interactions, TemplateGenerationAlgorithm.LEGACY).getTemplates().getFirst().getPathRegex());
    }

    /** A short response value is replaced only where it is a whole value, not inside other numbers. */
    @Test
    void onlyWholeResponseValuesBecomeVariables() throws Exception {
        List<MockInteraction> interactions = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            interactions.add(recorded("GET", "/users/" + id, null, null, "{\"userId\":" + id + ",\"count\":" + (10 + id) + "}", 1));
        }

        assertThat(pipeline.analyze(interactions, TemplateGenerationAlgorithm.LEGACY).getTemplates().getFirst()
                .getResponseBodyTemplate()).isEqualTo("{\"userId\":{{req.path.segment1}},\"count\":{{gen.count}}}");
    }

    /** A log line read back as RecordedInteractionRepository does. */
    private MockInteraction recorded(String method, String path, String query, String requestBody,
                                     String responseBody, long totalTimeMs) throws Exception {
        Map<String, String> headers = Map.of("Content-Type", responseBody.startsWith("{") ? "application/json" : "text/plain");
        LogEntry entry = LogEntry.of("proxy", null,
                new HttpRequestLog("http", method, path, path, query, headers, requestBody, path),
                new HttpResponseLog("http", 200, headers, responseBody, 0L, totalTimeMs, 0L));
        return mapper.readValue(mapper.writeValueAsString(entry), MockInteraction.class);
    }
}
