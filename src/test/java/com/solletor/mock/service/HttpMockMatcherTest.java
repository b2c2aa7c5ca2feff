package com.solletor.mock.service;

import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.repository.PatternsRepository;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class HttpMockMatcherTest {

    @Test
    void capturedGroupsOfMatchingRegexAreExtracted() {
        HttpMockMatcher matcher = new HttpMockMatcher(new PatternsRepository());
        List<RequestMatcherDefinition> matchers = List.of(new RequestMatcherDefinition("body", "\"id\":\\s*(\\d+)"));

        assertThat(matcher.extractVariables(matchers, "{\"id\": 42}", null, Map.of())).containsEntry("1", "42");
    }
}
