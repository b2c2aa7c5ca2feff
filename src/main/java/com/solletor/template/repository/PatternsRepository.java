/*
 * Keeps a shared cache of compiled regexes, keyed by their source text and gathered from every
 * regex field a template can carry. updatePatterns clears the cache and rebuilds it from a full
 * template list. compile adds one template's regexes without removing others, and getPattern looks
 * them up by the exact string.
 */
package com.solletor.template.repository;

import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class PatternsRepository {

    /**
     * Identical regex text across templates shares one Pattern.
     */
    private final Map<String, Pattern> patternsCache = new HashMap<>();

    public void updatePatterns(List<MockTemplate> templates) {
        patternsCache.clear();
        for (MockTemplate template : templates) {
            compile(template);
        }
    }

    public void compile(MockTemplate template) {
        // 1. callbacks[*].requestMatchers[*].regex
        Stream<String> callbackRegexes = nullSafe(template.getCallbacks())
                .flatMap(cb -> nullSafe(cb.getRequestMatchers()))
                .map(RequestMatcherDefinition::getRegex);

        // 2. requestMatchers[*].regex
        Stream<String> requestMatcherRegexes = nullSafe(template.getRequestMatchers())
                .map(RequestMatcherDefinition::getRegex);

        // 3. variables[*].regex
        Stream<String> variableRegexes = nullSafe(template.getVariables())
                .map(TemplateVariable::getRegex);

        // 4. kafkaRequestKeyRegex + kafkaRequestBodyRegex
        Stream<String> kafkaRegexes = Stream.of(
                template.getKafkaRequestKeyRegex(),
                template.getKafkaRequestBodyRegex()
        );

        // Null and blank regexes are dropped, and each is compiled once with DOTALL so "." also
        // matches line breaks, e.g. "a.b" matches "a\nb". An invalid regex throws
        // PatternSyntaxException, which stops compiling the rest.
        Stream.of(callbackRegexes, requestMatcherRegexes, variableRegexes, kafkaRegexes)
                .flatMap(Function.identity())
                .filter(this::hasText)
                .forEach(regex ->
                        patternsCache.computeIfAbsent(
                                regex,
                                key -> Pattern.compile(key, Pattern.DOTALL)
                        )
                );
    }

    private <T> Stream<T> nullSafe(Collection<T> collection) {
        return collection == null ? Stream.empty() : collection.stream();
    }

    private boolean hasText(String s) {
        return s != null && !s.isBlank();
    }


    /**
     * Returns null for any regex not compiled here, blank ones included.
     */
    public Pattern getPattern(String regex) {
        return patternsCache.get(regex);
    }

    public List<String> snapshot() {
        return new ArrayList<>(patternsCache.keySet());
    }
}
