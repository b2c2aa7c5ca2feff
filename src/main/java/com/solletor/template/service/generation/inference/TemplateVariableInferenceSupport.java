/*
 * Shared helpers for the inferrers: deciding when recorded values should become a variable,
 * classifying value types, building TemplateVariable definitions with a length, prefix, suffix and
 * character-class profile and a generator, finding request values that match response values, and
 * rewriting JSON text value by value. Value lists are aligned by interaction index, with one entry
 * per interaction and null for a missing key. Most checks drop the nulls first. Pattern detection
 * comes from the injected ValuePatternDetector, and the option limits come from the properties.
 */
package com.solletor.template.service.generation.inference;

import com.solletor.config.TemplateGenerationProperties;
import com.solletor.template.model.StringPatternInfo;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.model.TemplateVariableOption;
import com.solletor.template.service.ValuePatternDetector;
import com.solletor.template.service.generation.context.InteractionAnalysisDataset;
import com.solletor.template.service.generation.context.TemplateGenerationWorkspace;
import com.solletor.util.ValuesHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TemplateVariableInferenceSupport {

    /**
     * If any value is longer than this, the list cannot become a variable or an option set.
     */
    private static final int MAX_PATTERN_VALUE_LENGTH = 65_536;

    private final ValuePatternDetector patternDetector;
    private final TemplateGenerationProperties properties;

    /**
     * Needs at least two non-null values, at least two distinct ones, none over the length limit,
     * and every one judged dynamic by the detector; for example ["a1","a1",null] fails the
     * distinct check.
     */
    boolean shouldBeVariable(List<String> values) {
        List<String> nonNull = nonNullValues(values);
        if (nonNull.size() < 2) {
            return false;
        }
        if (nonNull.stream().anyMatch(value -> value.length() > MAX_PATTERN_VALUE_LENGTH)
                || nonNull.stream().distinct().count() < 2) {
            return false;
        }
        return nonNull.stream().allMatch(patternDetector::isLikelyDynamic);
    }

    /**
     * Generated variables also accept values that repeat as a small option set even when they do
     * not look dynamic.
     */
    boolean shouldBeGeneratedVariable(List<String> values) {
        return shouldBeVariable(values) || isOptionCandidate(values);
    }

    /**
     * Unlike shouldBeVariable, a single null rejects the list, and the observation minimum comes
     * from the properties.
     */
    boolean isOptionCandidate(List<String> values) {
        List<String> nonNull = nonNullValues(values);
        if (values == null
                || nonNull.size() != values.size()
                || nonNull.size() < properties.getMinOptionObservations()
                || nonNull.stream().anyMatch(value -> value.length() > MAX_PATTERN_VALUE_LENGTH)) {
            return false;
        }
        String type = mostSpecificType(nonNull);
        // Timestamps and UUIDs are never treated as options, even when they repeat.
        if ("timestamp".equals(type) || "uuid".equals(type)) {
            return false;
        }
        // A small set of distinct values that repeat across observations
        long distinct = nonNull.stream().distinct().count();
        // Example with 5 observations and a configured maximum of 10: maxOptions is min(10, 3) =
        // 3. [A,B,A,B,A] has 2 distinct values and 4 <= 6, so it passes; [A,B,C,D,A] has 4
        // distinct values and fails.
        int maxOptions = Math.min(properties.getMaxInferredOptions(), (nonNull.size() + 1) / 2);
        return distinct >= 2
                && distinct <= maxOptions
                && distinct * 2 <= nonNull.size() + 1L;
    }

    /**
     * The source is the request path of the value. The regex is built from all values, nulls
     * included. Recorded values are the non-null ones passed through ValuesHelper with the
     * profile's prefix and suffix. A timestamp format is set when the type is timestamp.
     */
    TemplateVariable requestVariable(String name, String source, List<String> values) {
        String type = mostSpecificType(values);
        List<String> nonNull = nonNullValues(values);
        PatternProfile profile = patternProfile(nonNull, type);
        TemplateVariable variable = new TemplateVariable(
                name,
                source,
                patternDetector.regexForValues(values, type),
                null,
                null,
                profile.minLength(),
                profile.maxLength(),
                profile.prefix(),
                profile.suffix(),
                profile.characterClass(),
                ValuesHelper.trimAndDeduplicateValues(nonNull, profile.prefix(), profile.suffix())
        );
        applyTimestampFormat(variable, type, nonNull);
        return variable;
    }

    TemplateVariable generatedVariable(String name, List<String> values) {
        return generatedVariable(name, values, false);
    }

    TemplateVariable generatedTextVariable(String name, List<String> values) {
        return generatedVariable(name, values, true);
    }

    /**
     * When preserveCompleteRecordedValues is set, the raw values are kept in first-seen order as a
     * set, instead of the prefix- and suffix-trimmed set used for JSON values.
     */
    private TemplateVariable generatedVariable(
            String name,
            List<String> values,
            boolean preserveCompleteRecordedValues
    ) {
        String type = mostSpecificType(values);
        List<String> nonNull = nonNullValues(values);
        PatternProfile profile = patternProfile(nonNull, type);
        TemplateVariable variable = new TemplateVariable(
                name,
                "generated",
                patternDetector.regexForValues(values, type),
                null,
                generatorForValues(nonNull, type),
                profile.minLength(),
                profile.maxLength(),
                profile.prefix(),
                profile.suffix(),
                profile.characterClass(),
                preserveCompleteRecordedValues
                        ? new LinkedHashSet<>(values)
                        : ValuesHelper.trimAndDeduplicateValues(nonNull, profile.prefix(), profile.suffix())
        );
        applyTimestampFormat(variable, type, nonNull);
        // Runs after construction so that, for the "option" generator, its distinct-value set
        // replaces whichever recorded values were set above.
        applyOptionStatistics(variable, nonNull);
        return variable;
    }

    /**
     * List overload used for text segments. The whole response list must equal a request key's
     * value list, with the same length and nulls in the same positions, and only registered
     * variables count. Body keys are checked first, then query keys, then path keys, and the first
     * match wins. Path keys serve directly as variable names.
     */
    String correlatedRequestVariable(TemplateGenerationWorkspace workspace,
                                     List<String> responseValues) {
        InteractionAnalysisDataset dataset = workspace.dataset();
        for (String key : dataset.requestBodyKeys()) {
            String name = "req.body." + key;
            if (variableExists(workspace.variables(), name)
                    && responseValues.equals(valuesForKey(dataset.requestBodies(), key))) {
                return name;
            }
        }
        for (String key : dataset.requestQueryKeys()) {
            String name = "req.query." + sanitize(key);
            if (variableExists(workspace.variables(), name)
                    && responseValues.equals(valuesForKey(dataset.requestQueries(), key))) {
                return name;
            }
        }
        for (String key : dataset.requestPathKeys()) {
            if (variableExists(workspace.variables(), key)
                    && responseValues.equals(valuesForKey(dataset.requestPaths(), key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Per-key overload. It uses the same body, query, path order and pairwise comparison;
     * requireExistingVariable decides whether the named variable must already be in the workspace.
     */
    String correlatedRequestVariable(TemplateGenerationWorkspace workspace,
                                     List<Map<String, String>> responseSide,
                                     String responseKey,
                                     boolean requireExistingVariable) {
        InteractionAnalysisDataset dataset = workspace.dataset();
        for (String key : dataset.requestBodyKeys()) {
            String name = "req.body." + key;
            if (sameValuesAcrossGroup(dataset.requestBodies(), key, responseSide, responseKey)
                    && (!requireExistingVariable || variableExists(workspace.variables(), name))) {
                return name;
            }
        }
        for (String key : dataset.requestQueryKeys()) {
            String name = "req.query." + sanitize(key);
            if (sameValuesAcrossGroup(dataset.requestQueries(), key, responseSide, responseKey)
                    && (!requireExistingVariable || variableExists(workspace.variables(), name))) {
                return name;
            }
        }
        for (String key : dataset.requestPathKeys()) {
            if (sameValuesAcrossGroup(dataset.requestPaths(), key, responseSide, responseKey)
                    && (!requireExistingVariable || variableExists(workspace.variables(), key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Compares only the first min(size) pairs. For example, request ids [7,8,9] and response ids
     * [7,8] give two equal pairs and return true. Fewer than two pairs, or any null or unequal
     * pair, returns false.
     */
    boolean sameValuesAcrossGroup(List<Map<String, String>> requestSide,
                                  String requestKey,
                                  List<Map<String, String>> responseSide,
                                  String responseKey) {
        int size = Math.min(requestSide.size(), responseSide.size());
        if (size < 2) {
            return false;
        }
        for (int index = 0; index < size; index++) {
            String requestValue = valueOf(requestSide.get(index), requestKey);
            String responseValue = valueOf(responseSide.get(index), responseKey);
            if (requestValue == null
                    || responseValue == null
                    || !requestValue.equals(responseValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns one entry per map, with null where the key is absent, so positions stay aligned with
     * the interactions.
     */
    public List<String> valuesForKey(List<Map<String, String>> maps, String key) {
        List<String> result = new ArrayList<>(maps.size());
        for (Map<String, String> map : maps) {
            result.add(valueOf(map, key));
        }
        return result;
    }

    String valueOf(Map<String, String> map, String key) {
        return map.get(key);
    }

    /**
     * Checks timestamp first, then uuid, int and long, each requiring every non-null value to
     * agree. A mix of int and long values therefore falls through to "string".
     */
    String mostSpecificType(List<String> values) {
        List<String> nonNull = nonNullValues(values);
        if (patternDetector.detectTimestampFormat(nonNull) != null) {
            return "timestamp";
        }
        if (nonNull.stream().allMatch(value -> "uuid".equals(patternDetector.detectType(value)))) {
            return "uuid";
        }
        if (nonNull.stream().allMatch(value -> "int".equals(patternDetector.detectType(value)))) {
            return "int";
        }
        if (nonNull.stream().allMatch(value -> "long".equals(patternDetector.detectType(value)))) {
            return "long";
        }
        return "string";
    }

    String regexForValues(List<String> values, String type) {
        return patternDetector.regexForValues(values, type);
    }

    /**
     * Example: originalValue abc turns {"id":"abc"} into {"id":"{{gen.id}}"}. For the number 42,
     * no quoted form exists, so the raw fallback turns {"n":42} into {"n":{{gen.n}}}. A value like
     * "abcd" is untouched.
     */
    String replaceJsonValue(String json, String originalValue, String placeholder) {
        if (json == null || json.isBlank() || originalValue == null || originalValue.isBlank()) {
            return json;
        }

        // Prefer replacing the quoted string form; fall back to the raw value. Only whole values are replaced.
        String quotedOriginal = "\"" + originalValue + "\"";
        String quotedPlaceholder = "\"" + placeholder + "\"";
        String replaced = replaceWholeValues(json, quotedOriginal, quotedPlaceholder);
        return replaced.equals(json) ? replaceWholeValues(json, originalValue, placeholder) : replaced;
    }

    /**
     * A value counts only after a colon, opening bracket or comma and before a comma, closing
     * brace or closing bracket, with optional whitespace. The leading delimiter is captured and
     * restored. Every such occurrence in the document is replaced, under any key. quoteReplacement
     * keeps $ and \ in the replacement literal.
     */
    private String replaceWholeValues(String json, String value, String replacement) {
        return json.replaceAll("([:\\[,]\\s*)" + Pattern.quote(value) + "(?=\\s*[,}\\]])",
                "$1" + Matcher.quoteReplacement(replacement));
    }

    public String firstNonNull(List<String> values) {
        return values.stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * A null key becomes "value".
     */
    String sanitize(String value) {
        return value == null ? "value" : value.replaceAll("[^a-zA-Z0-9_.\\-]", "_");
    }

    public String nullSafe(String value) {
        return value == null ? "" : value;
    }

    /**
     * "a.b.c" gives "c"; a key without a dot is returned as it is.
     */
    String lastSegment(String key) {
        int dot = key.lastIndexOf('.');
        return dot >= 0 ? key.substring(dot + 1) : key;
    }

    boolean variableExists(List<TemplateVariable> variables, String name) {
        return variables.stream().anyMatch(variable -> name.equals(variable.getName()));
    }

    /**
     * An option set takes precedence over the type-based generator.
     */
    private String generatorForValues(List<String> values, String type) {
        if (isOptionCandidate(values)) {
            return "option";
        }
        return switch (type) {
            case "timestamp" -> "currentTime";
            case "uuid" -> "uuid";
            case "int", "long" -> "randomInt";
            default -> "randomString";
        };
    }

    private PatternProfile patternProfile(List<String> values, String type) {
        // Lengths come from the non-null values; an empty list gives 1 for both minimum and
        // maximum.
        int minLength = values.stream().mapToInt(String::length).min().orElse(1);
        int maxLength = values.stream().mapToInt(String::length).max().orElse(minLength);
        // Prefix, suffix and character class are inferred only for the "string" type.
        if (!"string".equals(type)) {
            return new PatternProfile(minLength, maxLength, null, null, null);
        }

        StringPatternInfo pattern = patternDetector.inferStringPattern(values);
        return new PatternProfile(
                minLength,
                maxLength,
                pattern.getPrefix(),
                pattern.getSuffix(),
                pattern.getCharacterClass()
        );
    }

    private void applyTimestampFormat(TemplateVariable variable, String type, List<String> values) {
        if ("timestamp".equals(type)) {
            variable.setFormat(patternDetector.detectTimestampFormat(values));
        }
    }

    /**
     * For option generators, counts each value in first-seen order and uses the count as the
     * option's weight. For example, [A,B,A] gives A 2.0 and B 1.0, and recorded values {A,B}.
     */
    private void applyOptionStatistics(TemplateVariable variable, List<String> values) {
        if (!"option".equalsIgnoreCase(variable.getGenerator())) {
            return;
        }

        Map<String, Long> counts = new LinkedHashMap<>();
        for (String value : values) {
            if (value != null) {
                counts.merge(value, 1L, Long::sum);
            }
        }
        variable.setOptions(counts.entrySet().stream().map(entry -> new TemplateVariableOption(
                entry.getKey(),
                entry.getValue().doubleValue()
        )).toList());
        variable.setRecordedValues(new LinkedHashSet<>(counts.keySet()));
    }

    private List<String> nonNullValues(List<String> values) {
        // A null list is treated as empty.
        return values == null ? List.of() : values.stream().filter(Objects::nonNull).toList();
    }

    private record PatternProfile(
            int minLength,
            int maxLength,
            String prefix,
            String suffix,
            String characterClass
    ) {
    }
}
