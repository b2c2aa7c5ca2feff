/*
 * Decides whether a protocol request fits a Kafka mock template. The transport must be kafka, the
 * topic must equal the template's topic when one is set, and the key and body regexes must each be
 * found when set. Every request matcher must also hit. Values are read through request.text, and
 * no variables are extracted, so a match always carries an empty map. Patterns come from
 * PatternsRepository when it has them, otherwise they are compiled with DOTALL.
 */
package com.solletor.mock.service;

import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.repository.PatternsRepository;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class KafkaMockMatcher {

    private final PatternsRepository patternsRepository;

    public KafkaMockMatcher(PatternsRepository patternsRepository) {
        this.patternsRepository = patternsRepository;
    }

    public MatchResult match(ProtocolMockRequest request, MockTemplate template) {
        // Case-insensitive; a template with a null transport never matches.
        if (!"kafka".equalsIgnoreCase(template.getTransport())) {
            return MatchResult.noMatch();
        }

        // A blank template topic accepts any topic; otherwise the comparison is exact and
        // case-sensitive.
        if (!equalsOrBlank(template.getKafkaRequestTopic(), request.text("topic"))) {
            return MatchResult.noMatch();
        }

        if (!matchRegex(template.getKafkaRequestKeyRegex(), request.text("key"))) {
            return MatchResult.noMatch();
        }

        if (!matchRegex(template.getKafkaRequestBodyRegex(), request.text("body"))) {
            return MatchResult.noMatch();
        }

        return match(template.getRequestMatchers(), request);
    }

    public MatchResult match(List<RequestMatcherDefinition> matchers, ProtocolMockRequest request) {
        // Capture groups are not collected, unlike the HTTP matcher.
        return matchesRequestMatchers(matchers, request) ? MatchResult.match(Map.of()) : MatchResult.noMatch();
    }

    private boolean matchRegex(String regex, String value) {
        if (regex == null || regex.isBlank()) {
            return true;
        }
        // A configured regex fails against a missing value, while a blank regex accepts anything.
        if (value == null) {
            return false;
        }
        return pattern(regex).matcher(value).find();
    }

    private boolean matchesRequestMatchers(List<RequestMatcherDefinition> matchers, ProtocolMockRequest request) {
        if (matchers == null || matchers.isEmpty()) {
            return true;
        }

        for (RequestMatcherDefinition matcher : matchers) {
            // Matchers with a null definition or a blank regex are skipped. A null or blank
            // location makes resolveLocationInput return null, which fails the match.
            if (matcher == null || matcher.getRegex() == null || matcher.getRegex().isBlank()) {
                continue;
            }

            String input = resolveLocationInput(request, matcher.getLocation());
            if (input == null || !pattern(matcher.getRegex()).matcher(input).find()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Repository patterns are used as stored; fallback compilation happens on every call and
     * throws for an invalid regex.
     */
    private Pattern pattern(String regex) {
        Pattern cached = patternsRepository.getPattern(regex);
        return cached != null ? cached : Pattern.compile(regex, Pattern.DOTALL);
    }

    private String resolveLocationInput(ProtocolMockRequest request, String location) {
        // The trimmed location is passed as-is to request.text, the same lookup used above with
        // "topic", "key" and "body".
        return location == null || location.isBlank() ? null : request.text(location.trim());
    }

    private boolean equalsOrBlank(String expected, String actual) {
        if (expected == null || expected.isBlank()) {
            return true;
        }
        // The expected topic is not trimmed, so " orders" does not equal "orders".
        return expected.equals(actual);
    }

    /**
     * Same shape as the HTTP matcher's result but a separate type; results from this class always
     * carry an empty variables map.
     */
    public static class MatchResult {
        private final boolean matched;
        private final Map<String, String> variables;

        private MatchResult(boolean matched, Map<String, String> variables) {
            this.matched = matched;
            this.variables = variables;
        }

        public static MatchResult match(Map<String, String> variables) {
            return new MatchResult(true, variables);
        }

        public static MatchResult noMatch() {
            return new MatchResult(false, Map.of());
        }

        public boolean isMatched() {
            return matched;
        }

        public Map<String, String> getVariables() {
            return variables;
        }
    }
}
