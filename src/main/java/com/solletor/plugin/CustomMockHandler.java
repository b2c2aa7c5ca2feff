/*
 * Plugin contract for producing mock responses: a handler is registered under name(), and
 * supports() may decline a request before handle() runs.
 */
package com.solletor.plugin;

import com.solletor.mock.model.MockRequest;
import com.solletor.mock.model.MockResponse;
import com.solletor.template.model.MockTemplate;

import java.util.Map;

public interface CustomMockHandler {
    String name();

    String description();

    default boolean supports(MockRequest request, MockTemplate template) {
        return true;
    }

    MockResponse handle(MockRequest request, MockTemplate template, Map<String, String> options);
}
