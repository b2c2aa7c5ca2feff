/*
 * Decides whether an HTTP request fits a mock template or a list of regex matchers, collecting
 * capture groups as variables. A template match checks the method case-insensitively, then the
 * whole path against the template's path regex, then every request matcher in order. Each matcher
 * reads one part of the request by location, searches it for its regex, and stores groups under
 * the keys "1", "2" and so on in one shared map. A later matcher's groups therefore overwrite
 * earlier ones and any base variable with the same number. Patterns come from PatternsRepository
 * when it has them, otherwise they are compiled with DOTALL.
 */
package com.solletor.mock.service;

import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.repository.PatternsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class HttpMockMatcher {

    private final PatternsRepository patternsRepository;

    public HttpMockMatcher(PatternsRepository patternsRepository) {
        this.patternsRepository = patternsRepository;
    }

    public MatchResult match(HttpMockRequest request, MockTemplate template) {
        // A template with a null method only matches a request whose method is also null.
        if (!equalsIgnoreCase(template.getMethod(), request.getMethod())) {
            return MatchResult.noMatch();
        }

        if (!matchesPath(request, template)) {
            return MatchResult.noMatch();
        }

        return match(template.getRequestMatchers(), request);
    }

    public MatchResult match(List<RequestMatcherDefinition> matchers, HttpMockRequest request) {
        return match(matchers, request, new HashMap<>());
    }

    public MatchResult match(
            List<RequestMatcherDefinition> matchers,
            HttpMockRequest request,
            Map<String, String> baseVariables
    ) {
        // Working on a copy leaves the caller's map untouched. For example, base {"1":"a"} and one
        // matcher capturing "x" yield {"1":"x"}.
        Map<String, String> extracted = new HashMap<>();
        if (baseVariables != null) {
            extracted.putAll(baseVariables);
        }

        // With no matchers the request matches, carrying just the copied base variables.
        if (matchers == null || matchers.isEmpty()) {
            return MatchResult.match(extracted);
        }

        // Stops at the first failing matcher; groups captured so far are dropped, because noMatch
        // carries an empty map.
        for (RequestMatcherDefinition def : matchers) {
            if (!matchesOne(def, request, extracted)) {
                return MatchResult.noMatch();
            }
        }

        return MatchResult.match(extracted);
    }

    public Map<String, String> extractVariables(List<RequestMatcherDefinition> matchers, HttpMockRequest request) {
        MatchResult result = match(matchers, request);
        // Starts from an empty base, so a match without groups and a failed match both return an
        // empty map.
        return result.isMatched() ? result.getVariables() : Map.of();
    }

    public Map<String, String> extractVariables(List<RequestMatcherDefinition> matchers,
                                                String body,
                                                String query,
                                                Map<String, String> headers) {
        // Only body, query and headers are set, so a matcher on path, url or method sees null and
        // fails.
        HttpMockRequest request = new HttpMockRequest();
        request.setBody(body);
        request.setQuery(query);
        request.setHeaders(headers);
        return extractVariables(matchers, request);
    }

    private boolean matchesOne(RequestMatcherDefinition def, HttpMockRequest request, Map<String, String> extracted) {
        // A null definition or a blank regex counts as a pass, not a failure.
        if (def == null) {
            return true;
        }

        String regex = def.getRegex();
        if (regex == null || regex.isBlank()) {
            return true;
        }

        String input = resolveLocationInput(request, def.getLocation());
        // An unknown location or an absent request part fails the matcher.
        if (input == null) {
            return false;
        }

        Pattern pattern = patternsRepository.getPattern(regex);
        // find() searches anywhere in the input, so a full-value match needs ^ and $ anchors. A
        // regex missing from the repository is compiled on every call, and an invalid one throws
        // PatternSyntaxException.
        Matcher matcher = pattern != null ? pattern.matcher(input) : Pattern.compile(regex, Pattern.DOTALL).matcher(input);
        if (!matcher.find()) {
            return false;
        }

        // A group that took no part in the match is stored with a null value.
        for (int group = 1; group <= matcher.groupCount(); group++) {
            extracted.put(String.valueOf(group), matcher.group(group));
        }
        return true;
    }


    private boolean matchesPath(HttpMockRequest request, MockTemplate template) {
        // A null path is treated as empty, so a regex such as ".*" still matches it.
        String requestPath = nullToEmpty(request.getPath());

        if (template.getPathRegex() != null && !template.getPathRegex().isBlank()) {
            // matches() requires the whole path to fit. This pattern is compiled on every call and
            // not taken from the repository.
            return Pattern.compile(template.getPathRegex(), Pattern.DOTALL).matcher(requestPath).matches();
        }

        return true;
    }

    private String resolveLocationInput(HttpMockRequest request, String location) {
        if (location == null || location.isBlank()) {
            return null;
        }

        // Fixed names are case-insensitive, but the "header:" and "headers." prefixes are
        // case-sensitive; the header name after them is trimmed, so "header: X-Id" looks up X-Id.
        String loc = location.trim();

        if ("path".equalsIgnoreCase(loc) || "request.path".equalsIgnoreCase(loc)) {
            return request.getPath();
        }

        if ("query".equalsIgnoreCase(loc) || "request.query".equalsIgnoreCase(loc)) {
            return request.getQuery();
        }

        if ("body".equalsIgnoreCase(loc) || "request.body".equalsIgnoreCase(loc)) {
            return request.getBody();
        }

        if ("url".equalsIgnoreCase(loc) || "request.url".equalsIgnoreCase(loc)) {
            return request.getUrl();
        }

        if ("method".equalsIgnoreCase(loc) || "request.method".equalsIgnoreCase(loc)) {
            return request.getMethod();
        }

        if (loc.startsWith("header:")) {
            String headerName = loc.substring("header:".length()).trim();
            return headerValue(request, headerName);
        }

        if (loc.startsWith("headers.")) {
            String headerName = loc.substring("headers.".length()).trim();
            return headerValue(request, headerName);
        }

        return null;
    }

    private String headerValue(HttpMockRequest request, String headerName) {
        if (request.getHeaders() == null || headerName == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            // Null keys are skipped and names are compared case-insensitively; the first match in
            // iteration order wins.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(headerName)) {
                return entry.getValue();
            }
        }

        return null;
    }

    private boolean equalsIgnoreCase(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return b != null && a.equalsIgnoreCase(b);
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * noMatch carries an immutable empty map; match carries the map it was given, without copying
     * it.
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
