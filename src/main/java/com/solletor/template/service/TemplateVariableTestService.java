/*
 * Previews the value that one variable of an unsaved template would produce. `test` picks the
 * variable at the given index and converts it to a TemplateVariable. If its source is "generated",
 * it asks VariableGeneratorService for a preview. Any other source needs a non-empty
 * requestSample: TemplateSampleMessageFactory turns it into a protocol message, and
 * VariableResolutionService resolves just this variable against that message. Both paths return a
 * Result holding a found flag, the value, the source and a user-facing explanation. Input problems
 * surface as IllegalArgumentExceptions whose messages are meant for display.
 */
package com.solletor.template.service;

import com.solletor.mock.service.VariableGeneratorService;
import com.solletor.mock.service.VariableResolutionService;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.solletor.template.model.TemplateVariable;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TemplateVariableTestService {

    private final ObjectMapper mapper;
    private final VariableGeneratorService generators;
    private final VariableResolutionService resolver;
    private final ProtocolPluginManager protocols;

    /** Creates the variable tester */
    public TemplateVariableTestService(ObjectMapper mapper, VariableGeneratorService generators, VariableResolutionService resolver, ProtocolPluginManager protocols) {
        this.mapper = mapper;
        this.generators = generators;
        this.resolver = resolver;
        this.protocols = protocols;
    }

    /** Tests one variable using the request example */
    public Result test(JsonNode document, Integer index) {
        if (document == null || !document.isObject()) throw new IllegalArgumentException("The template must be a JSON object.");
        var definitions = document.path("variables");
        // The index must point at an object inside the array. With 3 variables, indexes 0 to 2 are
        // valid and 3 is rejected. A null index is rejected before any unboxing.
        if (!definitions.isArray() || index == null || index < 0 || index >= definitions.size() || !definitions.path(index).isObject())
            throw new IllegalArgumentException("Choose a variable to test.");
        TemplateVariable variable;
        try {
            // Jackson binds the chosen element. A binding error is replaced by a fixed message and
            // its cause is dropped.
            variable = mapper.treeToValue(definitions.get(index), TemplateVariable.class);
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("The variable definition is invalid.");
        }
        if (variable.getName() == null || variable.getName().isBlank()) throw new IllegalArgumentException("Enter a variable name before testing.");
        var source = variable.getSource();
        if (source == null || source.isBlank()) throw new IllegalArgumentException("Choose a variable source before testing.");
        // The source is compared case-sensitively, while the generator name "sequence" is compared
        // ignoring case. Generated variables return before the requestSample check, so they can be
        // tested without an example request.
        if ("generated".equals(source)) {
            if (variable.getGenerator() == null || variable.getGenerator().isBlank()) throw new IllegalArgumentException("Choose a generator before testing.");
            var value = generators.preview(variable);
            // The result counts as resolved whenever the preview returns non-null.
            return new Result(value != null, value, source, "sequence".equalsIgnoreCase(variable.getGenerator()) ? "Sequence preview starts at the configured start; runtime sequence state is unchanged." : "Generated on the server using this draft's variable settings.");
        }
        var sample = document.path("requestSample");
        if (!sample.isObject() || sample.isEmpty()) throw new IllegalArgumentException("Add values to the Example request before testing this source.");
        // A missing transport falls back to "http" and a missing endpoint to "default".
        // Lowercasing uses Locale.ROOT, so "Kafka" becomes "kafka" whatever the platform locale.
        var protocol = document.path("settings").path("transport").asText("http").toLowerCase(Locale.ROOT);
        var endpoint = document.path("settings").path("endpoint").asText("default");
        var message = TemplateSampleMessageFactory.create(protocol, endpoint, sample, protocols, mapper);
        // Only this one variable is passed, with an empty map as the third argument.
        var values = resolver.resolve(message, List.of(variable), Map.of());
        // Success means the name is present as a key. The value read next may still be null.
        var resolved = values.containsKey(variable.getName());
        return new Result(resolved, values.get(variable.getName()), source, resolved ? "Extracted from literal Example request values using this variable's regex and group settings." : "No value found. Check the Example request, source path, extraction regex, and capture group.");
    }

    /**
     * Outcome sent back to the caller. When `resolved` is false, `value` can be null.
     */
    public record Result(boolean resolved, String value, String source, String detail) {}
}
