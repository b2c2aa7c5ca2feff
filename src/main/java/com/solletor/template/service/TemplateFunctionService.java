package com.solletor.template.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TemplateFunctionService {

    private final CorrelationStore correlationStore;

    public TemplateFunctionService(CorrelationStore correlationStore) {
        this.correlationStore = correlationStore;
    }

    public boolean isFunctionExpression(String expression) {
        if (expression == null) {
            return false;
        }
        String normalized = expression.trim();
        return normalized.startsWith("put(") || normalized.startsWith("get(") || normalized.startsWith("poll(");
    }

    public String evaluate(String expression, Map<String, String> effectiveValues) {
        if (expression == null) {
            return "";
        }
        String normalized = expression.trim();
        if (normalized.startsWith("put(") && normalized.endsWith(")")) {
            List<String> arguments = parseArgs(normalized.substring(4, normalized.length() - 1));
            if (arguments.size() != 3) {
                throw new IllegalArgumentException("put(...) requires 3 arguments: " + expression);
            }
            String listName = resolveArg(arguments.get(0), effectiveValues);
            String message = resolveArg(arguments.get(1), effectiveValues);
            String value = resolveArg(arguments.get(2), effectiveValues);
            return correlationStore.put(listName, message, value);
        }
        if (normalized.startsWith("get(") && normalized.endsWith(")")) {
            List<String> arguments = parseArgs(normalized.substring(4, normalized.length() - 1));
            if (arguments.size() < 2 || arguments.size() > 3) {
                throw new IllegalArgumentException("get(...) requires 2 or 3 arguments: " + expression);
            }
            String listName = resolveArg(arguments.get(0), effectiveValues);
            String message = resolveArg(arguments.get(1), effectiveValues);
            if (arguments.size() == 3) {
                String defaultValue = resolveArg(arguments.get(2), effectiveValues);
                return correlationStore.get(listName, message, defaultValue);
            }
            return correlationStore.get(listName, message);
        }
        if (normalized.startsWith("poll(") && normalized.endsWith(")")) {
            List<String> arguments = parseArgs(normalized.substring(5, normalized.length() - 1));
            if (arguments.size() != 2) {
                throw new IllegalArgumentException("poll(...) requires 2 arguments: " + expression);
            }
            String listName = resolveArg(arguments.get(0), effectiveValues);
            String message = resolveArg(arguments.get(1), effectiveValues);
            return correlationStore.poll(listName, message);
        }
        return "";
    }

    private String resolveArg(String rawArg, Map<String, String> effectiveValues) {
        if (rawArg == null) {
            return "";
        }
        String arg = rawArg.trim();
        if (isQuoted(arg)) {
            return unquote(arg);
        }
        if (effectiveValues != null && effectiveValues.containsKey(arg)) {
            return effectiveValues.get(arg);
        }
        return arg;
    }

    private boolean isQuoted(String value) {
        return value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'")));
    }

    private String unquote(String value) {
        String body = value.substring(1, value.length() - 1);
        return body.replace("\\\\", "\u0000")
                .replace("\\\"", "\"")
                .replace("\\'", "'")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t")
                .replace("\u0000", "\\");
    }

    private List<String> parseArgs(String argsText) {
        List<String> parsed = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < argsText.length(); i++) {
            char ch = argsText.charAt(i);
            if (escaped) {
                current.append(ch);
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                current.append(ch);
                escaped = true;
                continue;
            }
            if (ch == '"' || ch == '\'') {
                current.append(ch);
                quote = quote == 0 ? ch : quote == ch ? 0 : quote;
                continue;
            }
            if (ch == ',' && quote == 0) {
                parsed.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        if (!current.isEmpty() || !argsText.isBlank()) {
            parsed.add(current.toString().trim());
        }
        return parsed;
    }
}
