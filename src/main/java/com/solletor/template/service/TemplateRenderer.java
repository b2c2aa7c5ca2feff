package com.solletor.template.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Renders {@code {{expression}}} placeholders.
 * <p>
 * {@code put/get/poll(...)} expressions are evaluated by {@link TemplateFunctionService}; any other expression is
 * a variable name. Unknown names are kept unchanged. A text without an opening double brace comes back as the
 * same instance, so pre-encoded bodies can be reused.
 */
@Service
@RequiredArgsConstructor
public class TemplateRenderer {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");

    private final TemplateFunctionService templateFunctionService;

    public String render(String template, Map<String, String> variables) {
        if (template == null || !template.contains("{{")) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder(template.length());
        while (matcher.find()) {
            String expression = matcher.group(1).trim();
            String value = templateFunctionService.isFunctionExpression(expression)
                    ? templateFunctionService.evaluate(expression, variables)
                    : variables == null ? null : variables.get(expression);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Map<String, String> render(Map<String, String> templates, Map<String, String> variables) {
        Map<String, String> rendered = new LinkedHashMap<>();
        if (templates != null) {
            templates.forEach((name, template) -> rendered.put(name, render(template, variables)));
        }
        return rendered;
    }
}
