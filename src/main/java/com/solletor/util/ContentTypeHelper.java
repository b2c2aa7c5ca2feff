/*
 * Looks up request and response content types from interactions, requests or responses, returning
 * "" whenever the holder or its request or response is null. For a response, an explicit
 * contentType value takes precedence. Otherwise the first non-null value of a header whose name
 * equals content-type in any letter case is used.
 */
package com.solletor.util;

import com.solletor.logger.model.MockInteraction;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockResponse;

import java.util.Map;
import java.util.Objects;

public class ContentTypeHelper {

    public static String requestContentType(MockInteraction interaction) {
        // The request's own content type is returned as-is, with no fallback to "".
        return interaction != null && interaction.getRequest() != null
                ? interaction.getRequest().getContentType()
                : "";
    }

    public static String responseContentType(MockInteraction interaction) {
        return interaction != null && interaction.getResponse() != null
                ? responseContentType(interaction.getResponse())
                : "";
    }

    public static String requestContentType(HttpMockRequest req) {
        return req != null ? req.getContentType() : "";
    }

    public static String responseContentType(MockResponse res) {
        if (res == null) {
            return "";
        }
        String explicit = res.text("contentType");
        // Only null falls through to the headers, so an explicit empty content type is still
        // returned.
        if (explicit != null) {
            return explicit;
        }
        return res.stringMap("headers").entrySet().stream()
                .filter(entry -> "content-type".equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }
}
