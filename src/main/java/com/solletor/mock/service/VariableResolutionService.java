/*
 * Builds a request's variable map by reading each definition's source from the incoming request.
 * Base variables are copied first, and any value resolved from the request overwrites them.
 * Generated definitions are skipped here. Protocol requests are resolved by text lookup on their
 * message view. HTTP requests use source prefixes for a body field, header, query parameter or
 * path segment, or exact names for whole parts of the request. An optional regex can then cut the
 * value down; whether it applies depends on whether the source gave a whole part or an
 * already-picked field.
 */
package com.solletor.mock.service;

import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockRequest;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.repository.PatternsRepository;
import com.solletor.template.service.BodyValueExtractorService;
import com.solletor.util.ContentTypeHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class VariableResolutionService {

    private final BodyValueExtractorService bodyValueExtractorService;
    private final PatternsRepository patternsRepository;

    public VariableResolutionService(BodyValueExtractorService bodyValueExtractorService,
                                     PatternsRepository patternsRepository) {
        this.bodyValueExtractorService = bodyValueExtractorService;
        this.patternsRepository = patternsRepository;
    }

    /**
     * Protocol requests go to the message-view overload. A null request or a null definition list
     * returns just the copy of the base variables.
     */
    public Map<String, String> resolve(MockRequest request,
                                       List<TemplateVariable> definitions,
                                       Map<String, String> baseVariables) {
        if (request instanceof ProtocolMockRequest protocol) {
            return resolve(protocol.message(), definitions, baseVariables);
        }
        Map<String, String> result = new HashMap<>();
        if (baseVariables != null) {
            result.putAll(baseVariables);
        }
        if (request == null || definitions == null) {
            return result;
        }

        Map<String, String> bodyValues = null;
        for (TemplateVariable definition : definitions) {
            if (definition == null || definition.getName() == null || definition.getName().isBlank()) {
                continue;
            }
            if ("generated".equals(definition.getSource())) {
                continue;
            }

            // The body is parsed only when the first body-field source appears, and the result is
            // reused by later definitions.
            if (bodyValues == null && definition.getSource() != null && definition.getSource().startsWith("request.body.")) {
                bodyValues = extractBodyValues(request);
            }
            // An empty map stands in until the body has been parsed.
            ResolvedValue resolved = resolveSource(request, definition.getSource(), bodyValues == null ? Map.of() : bodyValues);
            if (resolved.value() == null) {
                continue;
            }
            // A null result, from no regex match or a group out of range, leaves the name unset,
            // so a base value of that name survives.
            String value = applyExtractionRegex(definition, resolved);
            if (value != null) {
                result.put(definition.getName(), value);
            }
        }
        return result;
    }

    /**
     * Values come from the message view's own text lookup, and isRawSource decides whether the
     * regex applies without an explicit group.
     */
    public Map<String, String> resolve(ProtocolMessageView request,
                                       List<TemplateVariable> definitions,
                                       Map<String, String> baseVariables) {
        Map<String, String> result = new HashMap<>();
        if (baseVariables != null) {
            result.putAll(baseVariables);
        }
        if (request == null || definitions == null) {
            return result;
        }
        for (TemplateVariable definition : definitions) {
            if (definition == null || definition.getName() == null || definition.getName().isBlank()
                    || "generated".equals(definition.getSource())
                    || definition.getSource() == null || definition.getSource().isBlank()) {
                continue;
            }
            String value = request.text(definition.getSource()).orElse(null);
            if (value == null) {
                continue;
            }
            boolean raw = isRawSource(definition.getSource());
            value = applyExtractionRegex(definition, new ResolvedValue(value, raw));
            if (value != null) {
                result.put(definition.getName(), value);
            }
        }
        return result;
    }

    /**
     * These exact names denote whole request parts, so a regex applies to them even without a
     * group.
     */
    private boolean isRawSource(String source) {
        return switch (source) {
            case "request.body", "request.query", "request.path", "request.url", "request.method",
                    "request.key", "request.topic", "kafka.body", "kafka.key", "kafka.topic" -> true;
            default -> false;
        };
    }

    /**
     * Only an HTTP request has a body to parse; its content type is taken from the helper.
     */
    private Map<String, String> extractBodyValues(MockRequest request) {
        if (request instanceof HttpMockRequest http) {
            return bodyValueExtractorService.extract(ContentTypeHelper.requestContentType(http), http.getBody());
        }
        return Map.of();
    }

    /**
     * The body and header prefixes are checked before the HTTP-only test, and "request.headers."
     * is accepted as well as "request.header.". The segment prefix is tested before the exact
     * names, so the name "request.path" still reaches the switch.
     */
    private ResolvedValue resolveSource(MockRequest request, String source, Map<String, String> bodyValues) {
        if (source == null || source.isBlank()) {
            return ResolvedValue.missing();
        }
        if (source.startsWith("request.body.")) {
            return ResolvedValue.structured(bodyValues.get(source.substring("request.body.".length())));
        }
        if (source.startsWith("request.header.")) {
            return ResolvedValue.structured(headerValue(request, source.substring("request.header.".length())));
        }
        if (source.startsWith("request.headers.")) {
            return ResolvedValue.structured(headerValue(request, source.substring("request.headers.".length())));
        }
        if (!(request instanceof HttpMockRequest http)) {
            return ResolvedValue.missing();
        }
        if (source.startsWith("request.query.")) {
            return ResolvedValue.structured(queryValue(http.getQuery(), source.substring("request.query.".length())));
        }
        if (source.startsWith("request.path.segment")) {
            return ResolvedValue.structured(pathSegment(http.getPath(), source.substring("request.path.segment".length())));
        }
        return switch (source) {
            case "request.body" -> ResolvedValue.raw(http.getBody());
            case "request.query" -> ResolvedValue.raw(http.getQuery());
            case "request.path" -> ResolvedValue.raw(http.getPath());
            case "request.url" -> ResolvedValue.raw(http.getUrl());
            case "request.method" -> ResolvedValue.raw(http.getMethod());
            default -> ResolvedValue.missing();
        };
    }

    /**
     * A regex is applied to raw values, and to structured values only when a group is set. A
     * pattern from the repository is preferred; otherwise the regex is compiled with DOTALL, so
     * "." also matches newlines. find allows a match anywhere: "id=(\d+)" on "x?id=42" gives "42"
     * from the default group 1. A regex with no groups and no group set returns null.
     */
    private String applyExtractionRegex(TemplateVariable definition, ResolvedValue resolved) {
        String regex = definition.getRegex();
        if (regex == null || regex.isBlank()) {
            return resolved.value();
        }
        if (!resolved.raw() && definition.getGroup() == null) {
            return resolved.value();
        }
        Pattern pattern = patternsRepository.getPattern(regex);
        Matcher matcher = (pattern == null ? Pattern.compile(regex, Pattern.DOTALL) : pattern).matcher(resolved.value());
        if (!matcher.find()) {
            return null;
        }
        int group = definition.getGroup() == null ? 1 : definition.getGroup();
        if (group < 0 || group > matcher.groupCount()) {
            return null;
        }
        return matcher.group(group);
    }

    /**
     * The index may be written as ".2" or "2" and counts only non-blank segments from 0, so
     * "/a//b/c" with index 1 gives "b". A non-numeric index gives null.
     */
    private String pathSegment(String path, String indexText) {
        try {
            int index = Integer.parseInt(indexText.startsWith(".") ? indexText.substring(1) : indexText);
            String[] segments = Arrays.stream((path == null ? "" : path).split("/"))
                    .filter(segment -> !segment.isBlank())
                    .toArray(String[]::new);
            return index >= 0 && index < segments.length ? segments[index] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The first matching key wins, and a key with no "=" gives "", as for key b in "a=1&b". Values
     * are returned exactly as they appear in the query text.
     */
    private String queryValue(String query, String key) {
        if (query == null || query.isBlank()) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(key)) {
                return parts.length > 1 ? parts[1] : "";
            }
        }
        return null;
    }

    /**
     * Header names are matched case-insensitively, and the first match in the map's iteration
     * order is returned.
     */
    private String headerValue(MockRequest request, String headerName) {
        Map<String, String> headers = request instanceof HttpMockRequest http ? http.getHeaders() : null;
        if (headers == null) {
            return null;
        }
        return headers.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getKey().equalsIgnoreCase(headerName))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * raw marks a whole request part and structured marks a field already picked out. missing has
     * a null value, which the caller skips.
     */
    private record ResolvedValue(String value, boolean raw) {
        static ResolvedValue raw(String value) {
            return new ResolvedValue(value, true);
        }

        static ResolvedValue structured(String value) {
            return new ResolvedValue(value, false);
        }

        static ResolvedValue missing() {
            return new ResolvedValue(null, false);
        }
    }
}
