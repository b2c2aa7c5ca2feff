/*
 * Connects mock templates to compiled handler plugins. configured() tells whether a template names
 * a handler, handle() looks that name up in JavaSourcePluginRegistry and runs the handler, and
 * apply() merges the returned fields over a JSON defaults document.
 */
package com.solletor.plugin.service;

import com.solletor.mock.model.MockRequest;
import com.solletor.mock.model.MockResponse;
import com.solletor.plugin.CustomMockHandler;
import com.solletor.template.model.MockTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CustomMockHandlerService {

    private final JavaSourcePluginRegistry registry;
    private final ObjectMapper mapper;

    public CustomMockHandlerService(JavaSourcePluginRegistry registry, ObjectMapper mapper) {
        this.registry = registry;
        this.mapper = mapper;
    }

    public static boolean configured(MockTemplate template) {
        return template.getCustomHandler() != null && !template.getCustomHandler().isBlank();
    }

    /**
     * Returns null, not an empty response, when no handler is registered under the template's name
     * or when the handler's supports() declines; callers must check for it.
     */
    public MockResponse handle(MockRequest request, MockTemplate template, Map<String, String> options) {
        CustomMockHandler handler = registry.getMockHandler(template.getCustomHandler()).orElse(null);
        if (handler == null || !handler.supports(request, template)) {
            return null;
        }
        return handler.handle(request, template, options);
    }

    public JsonNode apply(MockResponse response, JsonNode defaults) {
        // Deep-copies the defaults so the caller's node is never modified; missing or non-object
        // defaults start from an empty object. Response fields replace keys of the same name, e.g.
        // defaults {"a":1,"b":2} with field b=3 give {"a":1,"b":3}.
        ObjectNode document = defaults != null && defaults.isObject()
                ? defaults.deepCopy()
                : mapper.createObjectNode();
        response.getFields().forEach((key, value) -> document.set(key, mapper.valueToTree(value)));
        return document;
    }
}
