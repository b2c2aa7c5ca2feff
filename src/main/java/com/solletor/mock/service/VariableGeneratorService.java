/*
 * Produces string values for template variables whose values are generated rather than read from a
 * request. A plugin registered under the variable's generator name is used first, and the built-in
 * generators are the fallback: UUID, random integer, random string, weighted option, shifted
 * current time and per-name counter. populateGenerated fills only names that are missing and
 * passes the growing map to each generator. Sequence counters live in a concurrent map on this
 * instance, so repeated calls for the same name continue counting. All randomness comes from one
 * SecureRandom.
 */
package com.solletor.mock.service;

import com.solletor.plugin.service.JavaSourcePluginRegistry;
import com.solletor.template.model.TemplateVariable;
import com.solletor.template.model.TemplateVariableOption;

import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class VariableGeneratorService {

    private final JavaSourcePluginRegistry pluginRegistry;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by variable name; each counter holds the next value to hand out and is shared by every
     * call on this bean.
     */
    private final Map<String, AtomicInteger> sequencesMap = new ConcurrentHashMap<>();

    private static final String DIGITS = "0123456789";
    private static final String HEX = "0123456789abcdef";
    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String ALPHANUM_DASH = ALPHANUM + "-_";
    private static final String PRINTABLE = ALPHANUM + "-_.:/";
    private static final DateTimeFormatter DEFAULT_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Compiled date patterns cached by their format string, filled lazily by the currentTime
     * generator.
     */
    private final Map<String, DateTimeFormatter> dateFormatters = new ConcurrentHashMap<>();
    /**
     * The whole shift text must be a signed integer followed by one unit letter, such as "-2d" or
     * "15m".
     */
    private static final Pattern dateTimeDelta = Pattern.compile("^(-?\\d+)[smhdMy]$");

    public VariableGeneratorService(JavaSourcePluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * Returns "" for a null variable or a blank generator. Only a plugin receives the variables
     * map; the built-in generators ignore it.
     */
    public String generate(TemplateVariable variable, Map<String, String> variables) {
        if(variable == null || variable.getGenerator() == null || variable.getGenerator().isBlank()) {
            return "";
        }

        String generatorName = variable.getGenerator();
        return pluginRegistry.getVariableGenerator(generatorName)
                .map(plugin -> plugin.generate(variable, variables))
                .orElseGet(() -> generateBuiltIn(variable));
    }

    public String generate(TemplateVariable variable) {
        return generate(variable, Map.of());
    }

    public String preview(TemplateVariable variable) {
        // The fresh instance has an empty counter map, so a sequence preview starts at its start
        // value and leaves this instance's counters untouched.
        return new VariableGeneratorService(pluginRegistry).generate(variable);
    }

    /**
     * Mutates the given map in definition order. Names already present, such as values resolved
     * from the request, are kept, and each generator sees the values generated before it.
     */
    public void populateGenerated(List<TemplateVariable> definitions, Map<String, String> variables) {
        if (definitions == null || variables == null) {
            return;
        }
        for (TemplateVariable definition : definitions) {
            if (definition != null
                    && definition.getName() != null && !definition.getName().isBlank()
                    && "generated".equals(definition.getSource())
                    && !variables.containsKey(definition.getName())) {
                variables.put(definition.getName(), generate(definition, variables));
            }
        }
    }

    /**
     * Generator names are compared case-insensitively, and an unknown name yields "".
     */
    public String generateBuiltIn(TemplateVariable variable) {

        String type = variable.getGenerator();
        if (type == null || type.isBlank()) return "";

        if("uuid".equalsIgnoreCase(type)) {
            return UUID.randomUUID().toString();
        }
        if("randomInt".equalsIgnoreCase(type)) {
            return randomNumber(variable);
        }
        if("randomString".equalsIgnoreCase(type)) {
            return randomString(variable);
        }
        if ("option".equalsIgnoreCase(type)) {
            return randomOption(variable);
        }
        if("currentTime".equalsIgnoreCase(type)) {
            ZonedDateTime dateTime = ZonedDateTime.now();
            // The shift is read from shift, or from suffix when shift is blank. "-30m" moves the
            // time back 30 minutes, while text that doesn't match the pattern leaves the time
            // unchanged.
            String shift = firstNonBlank(variable.getShift(), variable.getSuffix());

            if (shift != null) {
                var matcher = dateTimeDelta.matcher(shift);
                if (matcher.matches()) {
                    long delta = Long.parseLong(matcher.group(1));
                    // The unit is the last character, since the pattern anchors it there.
                    char unit = shift.charAt(shift.length() - 1);

                    dateTime = switch (unit) {
                        case 's' -> dateTime.plusSeconds(delta);
                        case 'm' -> dateTime.plusMinutes(delta);
                        case 'h' -> dateTime.plusHours(delta);
                        case 'd' -> dateTime.plusDays(delta);
                        case 'M' -> dateTime.plusMonths(delta);
                        case 'y' -> dateTime.plusYears(delta);
                        default -> dateTime;
                    };
                }
            }
            // The format is read from format, or from characterClass when format is blank.
            // "epochSeconds" and "epochMillis" are special names, and any other text is a
            // DateTimeFormatter pattern. Without a format, the output is local time with
            // milliseconds and no zone.
            String format = firstNonBlank(variable.getFormat(), variable.getCharacterClass());
            if ("epochSeconds".equals(format)) {
                return String.valueOf(dateTime.toEpochSecond());
            }
            if ("epochMillis".equals(format)) {
                return String.valueOf(dateTime.toInstant().toEpochMilli());
            }
            if (format != null) {
                return dateFormatters.computeIfAbsent(format, p -> DateTimeFormatter.ofPattern(p))
                        .format(dateTime);
            }
            return dateTime.format(DEFAULT_TIME_FORMATTER);
        }

        if("sequence".equalsIgnoreCase(type)) {
            // The start falls back to minLength, then to 0.
            int start = variable.getStart() != null
                    ? variable.getStart()
                    : (variable.getMinLength() == null ? 0 : variable.getMinLength());
            int step = variable.getStep() == null ? 1 : variable.getStep();

            // Once a counter exists, later start values are ignored. Each call returns the current
            // value and then advances it by step, so start 10 and step 5 give 10, 15, 20.
            // computeIfAbsent keeps a concurrent first call from creating two counters.
            if (sequencesMap.containsKey(variable.getName())) {
                return String.valueOf(sequencesMap.get(variable.getName()).getAndAdd(step));
            }
            return String.valueOf(sequencesMap
                    .computeIfAbsent(variable.getName(), v -> new AtomicInteger(start))
                    .getAndAdd(step));
        }
        return ""; // fallback
    }

    /**
     * Makes a weighted pick. Options with a null value or a zero weight are skipped, and a missing
     * weight counts as 1.
     */
    private String randomOption(TemplateVariable variable) {
        List<TemplateVariableOption> options = variable.getOptions();
        if (options == null || options.isEmpty()) {
            return "";
        }
        double total = options.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getValue() != null)
                .mapToDouble(this::positiveWeight)
                .sum();
        if (total <= 0 || !Double.isFinite(total)) {
            return "";
        }
        // With weights 1 and 3 the total is 4 and target lies in [0, 4). Subtracting 1 goes below
        // zero only when target < 1, so the first option wins 25% of the time.
        double target = random.nextDouble() * total;
        TemplateVariableOption last = null;
        for (TemplateVariableOption option : options) {
            if (option != null && option.getValue() != null && positiveWeight(option) != 0) {
                last = option;
                target -= positiveWeight(option);
                if (target < 0) {
                    return option.getValue();
                }
            }
        }
        // Reached only if rounding leaves target at or above zero after every subtraction; the
        // last eligible option is returned then.
        return last == null ? "" : last.getValue();
    }

    /**
     * A null weight becomes 1. NaN, infinite, zero and negative weights become 0.
     */
    private double positiveWeight(TemplateVariableOption option) {
        double weight = option.getWeight() == null ? 1d : option.getWeight();
        return Double.isFinite(weight) && weight > 0 ? weight : 0d;
    }

    /**
     * The drawn length includes the prefix and suffix and defaults to a range of 8 to 16. With min
     * and max at 10 and prefix "id-", 7 random characters follow. If the prefix and suffix are
     * longer than the drawn length, only they are returned.
     */
    private String randomString(TemplateVariable variable) {
        int minLen = variable.getMinLength() != null ? variable.getMinLength() : 8;
        int maxLen = variable.getMaxLength() != null ? variable.getMaxLength() : 16;
        String prefix = variable.getPrefix() != null ? variable.getPrefix() : "";
        String suffix = variable.getSuffix() != null ? variable.getSuffix() : "";
        int totalLength = (minLen == maxLen) ? minLen : minLen + random.nextInt(maxLen - minLen + 1);
        int coreLength = totalLength - prefix.length() - suffix.length();
        if (coreLength < 0) coreLength = 0;
        String alphabet = alphabetFor(firstNonBlank(variable.getAlphabet(), variable.getCharacterClass()));
        StringBuilder sb = new StringBuilder(totalLength);
        sb.append(prefix);
        for (int i = 0; i < coreLength; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Known class names map to their constants, and any other non-null text is used as the
     * alphabet itself, so "abc" draws only a, b and c.
     */
    private String alphabetFor(String characterClass) {
        if (characterClass == null) {
            return ALPHANUM;
        }
        return switch (characterClass) {
            case "DIGITS" -> DIGITS;
            case "HEX" -> HEX;
            case "ALPHANUM" -> ALPHANUM;
            case "ALPHANUM_DASH" -> ALPHANUM_DASH;
            case "PRINTABLE" -> PRINTABLE;
            default -> characterClass;
        };
    }

    /**
     * There are two modes. Digit-length mode applies when neither minValue nor maxValue is set but
     * some length, sign or regex hint is. Otherwise a value is drawn from a numeric range.
     */
    private String randomNumber(TemplateVariable variable) {
        if (variable.getMinValue() == null && variable.getMaxValue() == null
                && (variable.getMinDigits() != null || variable.getMaxDigits() != null
                || variable.getMinLength() != null || variable.getMaxLength() != null
                || variable.getAllowNegative() != null
                || variable.getRegex() != null)) {
            int minLen = variable.getMinDigits() != null ? variable.getMinDigits()
                    : variable.getMinLength() != null ? variable.getMinLength() : 1;
            int maxLen = variable.getMaxDigits() != null ? variable.getMaxDigits()
                    : variable.getMaxLength() != null ? variable.getMaxLength() : 6;
            // Without an explicit allowNegative, a regex that starts with "-?" enables an optional
            // minus sign.
            boolean allowNegative = variable.getAllowNegative() != null
                    ? variable.getAllowNegative()
                    : variable.getRegex() != null && variable.getRegex().startsWith("-?");
            int length = (minLen == maxLen) ? minLen : minLen + random.nextInt(maxLen - minLen + 1);
            StringBuilder sb = new StringBuilder();
            if (allowNegative && random.nextBoolean()) sb.append("-");
            if (length > 0) {
                // The first digit is 1 to 9, so there is no leading zero; length 3 yields 100 to
                // 999. Length 0 yields "" or "-".
                sb.append(random.nextInt(9) + 1);
                for (int i = 1; i < length; i++) sb.append(random.nextInt(10));
            }
            return sb.toString();
        }
        // The default range is 1 to 999999 inclusive.
        long min = variable.getMinValue() == null ? 1L : variable.getMinValue();
        long max = variable.getMaxValue() == null ? 999999L : variable.getMaxValue();
        if (min > max) {
            throw new IllegalArgumentException("randomInt minValue must not exceed maxValue");
        }
        if (min == max) {
            return Long.toString(min);
        }
        // nextLong excludes its bound, so max + 1 is passed; this branch runs only when that can't
        // overflow.
        if (max < Long.MAX_VALUE) {
            return Long.toString(random.nextLong(min, max + 1));
        }
        // Covers the full long range.
        if (min == Long.MIN_VALUE) {
            return Long.toString(random.nextLong());
        }
        // Here max is Long.MAX_VALUE, so the range is shifted down by one and shifted back up.
        // With min 0, nextLong(-1, MAX) + 1 covers 0 to MAX.
        return Long.toString(random.nextLong(min - 1, max) + 1);
    }

    /**
     * The map is new, but its values are the live AtomicInteger counters, not copies.
     */
    public Map<String, AtomicInteger> sequencesSnapshot() {
        Map<String, AtomicInteger> copy = new ConcurrentHashMap<>();
        sequencesMap.forEach((k, v) -> copy.put(k, v));
        return copy;
    }

    /**
     * Returns the preferred value if it isn't blank, else the legacy value if it isn't blank, else
     * null.
     */
    private String firstNonBlank(String preferred, String legacy) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }
        return legacy == null || legacy.isBlank() ? null : legacy;
    }
}
