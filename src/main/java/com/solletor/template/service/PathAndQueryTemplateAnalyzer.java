/*
 * Derives a path template, path regex and query template from a group of recorded interactions,
 * plus request matchers and template variables for the parts that vary. analyzePaths lines up path
 * segments by position across all interactions. A position is kept literal, using its first
 * present value, when its present values all agree or when not every value is dynamic by
 * PathHelper's test. Otherwise it becomes a {{req.path.segmentN}} placeholder with a capture
 * group, a matcher and a variable. analyzeQuery works per query key and makes a placeholder only
 * when a key has at least two distinct values. ValuePatternDetector supplies type detection, value
 * regexes and prefix, suffix and character-class info for string values.
 */
package com.solletor.template.service;

import com.solletor.logger.model.MockInteraction;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.StringPatternInfo;
import com.solletor.template.model.TemplateVariable;
import com.solletor.util.PathHelper;
import com.solletor.util.ValuesHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class PathAndQueryTemplateAnalyzer {

    /**
     * Any of these characters in a literal segment makes the whole segment get wrapped with
     * Pattern.quote. The hyphen and slash are not among them.
     */
    private static final String REGEX_META_CHARACTERS = "\\.^$|?*+()[]{}";

    private final ValuePatternDetector valuePatternDetector;

    public PathAndQueryTemplateAnalyzer(ValuePatternDetector valuePatternDetector) {
        this.valuePatternDetector = valuePatternDetector;
    }

    /**
     * For example, "/users/42" and "/users/7" keep "users" literal. If both numbers count as
     * dynamic and the detector types them int, segment 1 becomes {{req.path.segment1}}. The regex
     * is then "^/users/(<detector regex>)$", and the matcher is "^/[^/]+/([^/]+)$".
     */
    public PathAnalysisResult analyzePaths(List<MockInteraction> interactions) {
        List<String[]> tokenized = interactions.stream()
                .map(i -> splitPath(i.getRequest().getPath()))
                .toList();

        // With no interactions, or only root or blank paths, the result is the root template "/"
        // with regex "^/$" and no variables.
        if (tokenized.isEmpty()) {
            return new PathAnalysisResult("/", "^/$", List.of(), List.of());
        }

        int maxSegments = tokenized.stream().mapToInt(a -> a.length).max().orElse(0);
        List<String> templateSegments = new ArrayList<>();
        List<RequestMatcherDefinition> matchers = new ArrayList<>();
        List<TemplateVariable> variables = new ArrayList<>();

        if (maxSegments == 0) {
            return new PathAnalysisResult("/", "^/$", matchers, variables);
        }

        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < maxSegments; i++) {
            List<String> valuesAtIndex = new ArrayList<>();
            for (String[] arr : tokenized) {
                // Paths shorter than maxSegments contribute null at the missing positions.
                valuesAtIndex.add(i < arr.length ? arr[i] : null);
            }

            String sample = valuesAtIndex.stream().filter(Objects::nonNull).findFirst().orElse("");
            // Nulls are left out of the equality check. So "/a" and "/a/b" give one distinct
            // value, "b", at index 1, and "b" becomes a literal segment.
            boolean allEqual = valuesAtIndex.stream().filter(Objects::nonNull).distinct().count() == 1;

            regex.append("/");

            if (allEqual) {
                templateSegments.add(sample);
                regex.append(quotePathSegmentIfNeeded(sample));
                continue;
            }

            List<String> nonNull = valuesAtIndex.stream().filter(Objects::nonNull).toList();
            // nonNull is never empty here, because maxSegments is the length of the longest path
            // and that path has a value at every index.
            boolean safeToParametrize = !nonNull.isEmpty() && nonNull.stream().allMatch(p -> PathHelper.isDynamicPathSegment(p));

            if (!safeToParametrize) {
                templateSegments.add(sample);
                regex.append(quotePathSegmentIfNeeded(sample));
                continue;
            }

            String type = mostSpecificType(nonNull);
            String varName = "req.path.segment" + i;
            // The capture group in the full path regex uses the detector's regex for these values,
            // while the per-segment matcher below captures any run of non-slash characters.
            String varRegex = valuePatternDetector.regexForValues(nonNull, type);

            templateSegments.add("{{" + varName + "}}");
            regex.append("(").append(varRegex).append(")");

            // The matcher regex has exactly maxSegments segments and captures only index i, so it
            // matches only paths of that length.
            matchers.add(new RequestMatcherDefinition("path", buildSegmentCaptureRegex(i, maxSegments)));
            // Since nonNull is non-empty, neither orElse fallback is reached here.
            int minLen = nonNull.stream()
                    .mapToInt(String::length)
                    .min()
                    .orElse(1);

            int maxLen = nonNull.stream()
                    .mapToInt(String::length)
                    .max()
                    .orElse(minLen);

            String prefix = null;
            String suffix = null;
            String characterClass = null;
            if ("string".equals(type)) {
                StringPatternInfo patternInfo = valuePatternDetector.inferStringPattern(nonNull);
                prefix = patternInfo.getPrefix();
                suffix = patternInfo.getSuffix();
                characterClass = patternInfo.getCharacterClass();
            }
            // Path variables keep every distinct raw value, while query variables store values
            // trimmed and deduplicated by ValuesHelper.
            variables.add(new TemplateVariable(
                varName, 
                "request.path.segment" + i, 
                varRegex, 
                null, null, minLen, maxLen, 
                prefix, 
                suffix, 
                characterClass,
                new HashSet<>(nonNull)
            ));
        }

        String pathTemplate = "/" + String.join("/", templateSegments);
        if ("//".equals(pathTemplate)) {
            pathTemplate = "/";
        }
        regex.append("$");

        return new PathAnalysisResult(pathTemplate, regex.toString(), matchers, variables);
    }

    /**
     * Keys are collected in first-seen order across all interactions, which fixes the order of
     * pairs in the query template. For example, "page=1&q=a" and "page=2&q=a" give
     * "page={{req.query.page}}&q=a".
     */
    public QueryAnalysisResult analyzeQuery(List<MockInteraction> interactions) {
        List<Map<String, String>> queryMaps = interactions.stream()
                .map(i -> parseQuery(i.getRequest().getQuery()))
                .toList();

        Set<String> allKeys = new LinkedHashSet<>();
        queryMaps.forEach(m -> allKeys.addAll(m.keySet()));

        List<RequestMatcherDefinition> matchers = new ArrayList<>();
        List<TemplateVariable> variables = new ArrayList<>();
        Map<String, String> queryTemplateValues = new LinkedHashMap<>();

        for (String key : allKeys) {
            // An interaction without the key contributes null, which the distinct count ignores.
            // So a key with one value in some requests and absent from others stays literal.
            List<String> values = queryMaps.stream().map(m -> m.get(key)).toList();

            long distinct = values.stream().filter(Objects::nonNull).distinct().count();
            String sample = values.stream().filter(Objects::nonNull).findFirst().orElse("");

            if (distinct <= 1) {
                // Literal values are URL-encoded here and keys later in buildQueryString.
                // Placeholder values are not encoded, so their braces stay literal in the
                // template.
                queryTemplateValues.put(key, encode(sample));
                continue;
            }

            String type = mostSpecificType(values.stream().filter(Objects::nonNull).toList());
            // Characters outside letters, digits, underscore, dot and hyphen become underscores,
            // so "user id" gives "req.query.user_id". The source name below uses the raw key.
            String variableName = "req.query." + sanitize(key);
            // Query values use the fixed table in regexForType, not the detector's value-based
            // regex that path segments use.
            String varRegex = regexForType(type);

            queryTemplateValues.put(key, "{{" + variableName + "}}");
            // The matcher captures the raw value after "key=" up to the next ampersand, so it is
            // not URL-decoded.
            matchers.add(new RequestMatcherDefinition("query", "(?:^|&)" + Pattern.quote(key) + "=([^&]+)"));
            
            List<String> nonNull = values.stream().filter(Objects::nonNull).toList();
            int minLen = nonNull.stream()
                    .mapToInt(String::length)
                    .min()
                    .orElse(1);

            int maxLen = nonNull.stream()
                    .mapToInt(String::length)
                    .max()
                    .orElse(minLen);

            String prefix = null;
            String suffix = null;
            String characterClass = null;
            if ("string".equals(type)) {
                StringPatternInfo patternInfo = valuePatternDetector.inferStringPattern(nonNull);
                prefix = patternInfo.getPrefix();
                suffix = patternInfo.getSuffix();
                characterClass = patternInfo.getCharacterClass();
            }
            variables.add(new TemplateVariable(
                variableName, 
                "request.query." + key, 
                varRegex, 
                null, null, minLen, maxLen, 
                prefix, 
                suffix, 
                characterClass,
                ValuesHelper.trimAndDeduplicateValues(nonNull, prefix, suffix)
            ));
        }

        String queryTemplate = buildQueryString(queryTemplateValues);
        return new QueryAnalysisResult(queryTemplate, matchers, variables);
    }

    /**
     * Empty pieces are dropped, so "/a//b/" gives ["a", "b"], and a path without a leading slash
     * splits the same way. Null, blank or "/" gives an empty array.
     */
    public static String[] splitPath(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return new String[0];
        }
        return Arrays.stream(path.split("/"))
                .filter(s -> !s.isBlank())
                .toArray(String[]::new);
    }

    /**
     * For example, "v1.0" contains '.', so it becomes "\Qv1.0\E", while "users" is returned
     * unchanged.
     */
    private String quotePathSegmentIfNeeded(String segment) {
        for (int index = 0; index < segment.length(); index++) {
            if (REGEX_META_CHARACTERS.indexOf(segment.charAt(index)) >= 0) {
                return Pattern.quote(segment);
            }
        }
        return segment;
    }

    /**
     * For index 1 and maxSegments 3 this gives "^/[^/]+/([^/]+)/[^/]+$", so group 1 is always the
     * targeted segment.
     */
    private String buildSegmentCaptureRegex(int index, int maxSegments) {
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < maxSegments; i++) {
            sb.append("/");
            if (i == index) {
                sb.append("([^/]+)");
            } else {
                sb.append("[^/]+");
            }
        }
        sb.append("$");
        return sb.toString();
    }

    /**
     * Each pair is split at its first '=' only, and a key without '=' maps to "". Keys and values
     * are URL-decoded, so '+' becomes a space. A repeated key keeps its last value, so "a=1&a=2&b"
     * gives {a=2, b=""}.
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isBlank()) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isBlank()) {
                continue;
            }
            String[] parts = pair.split("=", 2);
            String key = decode(parts[0]);
            String value = parts.length > 1 ? decode(parts[1]) : "";
            result.put(key, value);
        }
        return result;
    }

    /**
     * Only keys are encoded here, because values are already encoded literals or placeholders.
     */
    private String buildQueryString(Map<String, String> values) {
        if (values.isEmpty()) {
            return "";
        }
        return values.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The types are checked in the order uuid, int, long, and every value must have the same
     * detected type. A list mixing values the detector labels int and long therefore falls through
     * to "string".
     */
    private String mostSpecificType(List<String> values) {
        boolean allUuid = values.stream().allMatch(v -> "uuid".equals(valuePatternDetector.detectType(v)));
        if (allUuid) {
            return "uuid";
        }
        boolean allInt = values.stream().allMatch(v -> "int".equals(valuePatternDetector.detectType(v)));
        if (allInt) {
            return "int";
        }
        boolean allLong = values.stream().allMatch(v -> "long".equals(valuePatternDetector.detectType(v)));
        if (allLong) {
            return "long";
        }
        return "string";
    }

    /**
     * UUID values must be exactly 36 hex digits or hyphens. The default excludes '/', '&' and '?'
     * so a value cannot run into the next path or query part.
     */
    private String regexForType(String type) {
        return switch (type) {
            case "int", "long" -> "\\d+";
            case "uuid" -> "[0-9a-fA-F\\-]{36}";
            default -> "[^/&?]+";
        };
    }

    private String sanitize(String s) {
        return s == null ? "value" : s.replaceAll("[^a-zA-Z0-9_.\\-]", "_");
    }

    public static class PathAnalysisResult {
        private final String pathTemplate;
        private final String pathRegex;
        private final List<RequestMatcherDefinition> requestMatchers;
        private final List<TemplateVariable> variables;

        /**
         * Without variables, the result carries an immutable empty list.
         */
        public PathAnalysisResult(String pathTemplate, String pathRegex, List<RequestMatcherDefinition> requestMatchers) {
            this(pathTemplate, pathRegex, requestMatchers, List.of());
        }

        public PathAnalysisResult(String pathTemplate, String pathRegex, List<RequestMatcherDefinition> requestMatchers, List<TemplateVariable> variables) {
            this.pathTemplate = pathTemplate;
            this.pathRegex = pathRegex;
            this.requestMatchers = requestMatchers;
            this.variables = variables;
        }

        public String getPathTemplate() {
            return pathTemplate;
        }

        public String getPathRegex() {
            return pathRegex;
        }

        public List<RequestMatcherDefinition> getRequestMatchers() {
            return requestMatchers;
        }

        public List<TemplateVariable> getVariables() {
            return variables;
        }
    }

    /**
     * Result of analyzeQuery: the query template string, one matcher per varying key and the
     * matching variables.
     */
    public static class QueryAnalysisResult {
        private final String queryTemplate;
        private final List<RequestMatcherDefinition> requestMatchers;
        private final List<TemplateVariable> variables;

        public QueryAnalysisResult(String queryTemplate, List<RequestMatcherDefinition> requestMatchers, List<TemplateVariable> variables) {
            this.queryTemplate = queryTemplate;
            this.requestMatchers = requestMatchers;
            this.variables = variables;
        }

        public String getQueryTemplate() {
            return queryTemplate;
        }

        public List<RequestMatcherDefinition> getRequestMatchers() {
            return requestMatchers;
        }

        public List<TemplateVariable> getVariables() {
            return variables;
        }
    }
}
