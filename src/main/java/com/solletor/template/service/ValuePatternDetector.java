/*
 * Applies heuristics to sample strings to find a shape that a template can parameterize. It
 * classifies a single value as uuid, int, long or string and judges whether it looks dynamic. It
 * finds a timestamp format shared by a list of values, and builds either a regex or a
 * StringPatternInfo covering a list. Timestamp detection derives a format string from the first
 * sample, then checks every sample by re-deriving its format and parsing it strictly with
 * java.time. `regexForValues` relies on `detectTimestampFormat` and `inferStringPattern`. The
 * pattern tables are static and built once at class load, with the date-time table combined from
 * the date and time tables.
 */
package com.solletor.template.service;

import com.solletor.template.model.StringPatternInfo;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ValuePatternDetector {

    /**
     * Anchored 8-4-4-4-12 hex groups, accepting either letter case.
     */
    private static final Pattern UUID = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * One to nine digits always fit in an int. Ten or more digits go to LONG, which has no upper
     * bound, so a 25-digit string is still "long".
     */
    private static final Pattern INT = Pattern.compile("^-?\\d{1,9}$");
    private static final Pattern LONG = Pattern.compile("^-?\\d{10,}$");
    /**
     * Only reached for non-numeric values, and it returns "string" just like the fallthrough.
     */
    private static final Pattern ALPHANUM = Pattern.compile("^[A-Za-z0-9_-]{3,}$");
    /**
     * In these keys '*' stands for the date separator, filled in later from the value. The
     * patterns are unanchored so they can be joined into date-time patterns.
     */
    private static Map<String, Pattern> dateFormats = Map.of(
            "yyyy*MM*dd", Pattern.compile("\\d{4}[\\-/.]\\d{2}[\\-/.]\\d{2}"),
            "dd*MM*yyyy", Pattern.compile("\\d{2}[\\-/.]\\d{2}[\\-/.]\\d{4}"));
    /**
     * Anchored copies for matching a whole value. Collectors.toMap gives no defined iteration
     * order.
     */
    private static Map<String, Pattern> dateOnlyFormats = dateFormats.entrySet().stream()
            .map(e -> Map.entry(e.getKey(), Pattern.compile("^" + e.getValue().pattern() + "$")))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    /**
     * '#' stands for the fraction separator, later set to ',' or '.'.
     */
    private static Map<String, Pattern> timeFormats = Map.of(
            "HH:mm", Pattern.compile("\\d{2}:\\d{2}"),
            "HH:mm:ss", Pattern.compile("\\d{2}:\\d{2}:\\d{2}"),
            "HH:mm:ss#SSS", Pattern.compile("\\d{2}:\\d{2}:\\d{2}[,.]\\d{3}"));
    private static Map<String, Pattern> timeOnlyFormats = timeFormats.entrySet().stream()
            .map(e -> Map.entry(e.getKey(), Pattern.compile("^" + e.getValue().pattern() + "$")))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    /**
     * Pairs every date with every time for both a space and a 'T' separator, giving 2 × 2 × 3 = 12
     * entries. In the format key 'T' is quoted so DateTimeFormatter reads it as a literal. In the
     * regex the separator is escaped with Pattern.quote.
     */
    private static Map<String, Pattern> dateTimeFormats = List.of(" ", "T").stream()
            .flatMap(separator -> dateFormats.entrySet().stream()
            .flatMap(date -> timeFormats.entrySet().stream().map(time -> Map.entry(
            date.getKey() + (("T".equals(separator) ? "'T'" : separator)) + time.getKey(),
            Pattern.compile("^" + date.getValue().pattern()
            + Pattern.quote(separator) + time.getValue().pattern() + "$")))))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    /**
     * An ISO-style date-time with an optional 1 to 9 digit fraction and an optional Z, ±HH, ±HHMM
     * or ±HH:MM offset.
     */
    private static final Pattern ISO_DATE_TIME = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}(?::?\\d{2})?)?$");
    /**
     * Day name, day, month name, year, time and a zone token, all separated by single spaces.
     */
    private static final Pattern RFC_1123 = Pattern.compile(
            "^[A-Za-z]{3}, \\d{2} [A-Za-z]{3} \\d{4} \\d{2}:\\d{2}:\\d{2} [A-Za-z0-9+:-]+$");
    /**
     * Range accepted for epoch values, counted in seconds: the lower bound is inclusive and the
     * upper bound exclusive. Millisecond values are divided by 1000 before the check.
     */
    private static final long MIN_TIMESTAMP_SECONDS = 946_684_800L;
    private static final long MAX_TIMESTAMP_SECONDS = 4_102_444_800L;

    /**
     * Detects type heuristically from a single value
     */
    public String detectType(String value) {
        // Checks run from most specific to least. For example, "123456789" is int, "1234567890" is
        // long and "-42" is int. Null or blank input gives "string".
        if (value == null || value.isBlank()) return "string";
        if (UUID.matcher(value).matches()) return "uuid";
        if (INT.matcher(value).matches()) return "int";
        if (LONG.matcher(value).matches()) return "long";
        if (ALPHANUM.matcher(value).matches()) return "string";
        return "string";
    }

    /** Returns whether a value shape is worth parameterizing */
    public boolean isLikelyDynamic(String value) {
        // uuid and numeric values always count as dynamic, even "7". Other strings need at least 6
        // characters, so "abc" is false and "abcdef" is true.
        if (value == null || value.isBlank()) return false;
        String type = detectType(value);
        return "uuid".equals(type) || "int".equals(type) || "long".equals(type)
                || value.length() >= 6;
    }

    /** Detects a timestamp format shared by all non-blank values */
    public String detectTimestampFormat(List<String> values) {
        // Nulls and blanks are ignored. The first remaining sample picks the format, and a single
        // sample that fails it makes the result null. All-blank input also gives null.
        var samples = values.stream().filter(Objects::nonNull).filter(v -> !v.isBlank()).toList();
        if (samples.isEmpty()) return null;
        String format = timestampFormatFor(samples.getFirst());
        if (format == null) return null;
        return samples.stream().allMatch(value -> timestampMatches(value, format)) ? format : null;
    }

    /**
     * Epoch checks run first. A 10- or 13-digit number outside the plausible range matches none of
     * the later patterns, which all need separators, so it yields null.
     */
    private String timestampFormatFor(String value) {
        if (value.matches("\\d{10}") && plausibleEpoch(value, false)) return "epochSeconds";
        if (value.matches("\\d{13}") && plausibleEpoch(value, true)) return "epochMillis";
        if (RFC_1123.matcher(value).matches()) return "EEE, dd MMM yyyy HH:mm:ss z";
        if (ISO_DATE_TIME.matcher(value).matches()) return isoFormat(value);
        // The two anchored date shapes (4-digit versus 2-digit lead) cannot both match, so the
        // unordered map iteration does not change the result. The same holds for the three time
        // shapes below.
        for (var entry : dateOnlyFormats.entrySet()) {
            String format = entry.getKey();
            if (entry.getValue().matcher(value).matches()) {
                // '*' becomes the first of '-', '/', '.' found in the value. A value with mixed
                // separators such as "01-02/2003" gets "dd-MM-yyyy", which then fails the strict
                // parse, so it is rejected.
                format = format.replace("*", value.contains("-") ? "-" : value.contains("/") ? "/" : ".");
                return format;
            }
        }
        for (var entry : timeOnlyFormats.entrySet()) {
            String format = entry.getKey();
            if (entry.getValue().matcher(value).matches()) {
                // A value containing a dot gets '.' as the fraction separator, otherwise ','.
                format = format.replace("#", value.contains(".") ? "." : ",");
                return format;
            }
        }
        for (var entry : dateTimeFormats.entrySet()) {
            String format = entry.getKey();
            if (entry.getValue().matcher(value).matches()) {
                // Date-times reach this loop when the ISO pattern did not match, for example with
                // a space separator, minutes only, or a day-first date.
                format = format.replace("#", value.contains(",") ? "," : ".");
                format = format.replace("*", value.contains("-") ? "-" : value.contains("/") ? "/" : ".");
                return format;
            }
        }
        return null;
    }

    /**
     * Builds the format from the matched ISO value. Z or ±HH:MM gives XXX, ±HHMM gives XX and ±HH
     * gives X. For example, "...T10:00:00.123+0200" becomes "yyyy-MM-dd'T'HH:mm:ss.SSSXX".
     */
    private String isoFormat(String value) {
        String fraction = fractionPattern(value);
        String base = "yyyy-MM-dd'T'HH:mm:ss" + fraction;
        if (value.endsWith("Z") || value.matches(".*[+-]\\d{2}:\\d{2}$")) return base + "XXX";
        if (value.matches(".*[+-]\\d{4}$")) return base + "XX";
        if (value.matches(".*[+-]\\d{2}$")) return base + "X";
        return base;
    }

    /**
     * Searches for the dot only after the first ':' so date dots are skipped, then counts the
     * digits after it. ".123456" gives ".SSSSSS", and no dot gives "". With no ':' the search
     * starts at 0.
     */
    private String fractionPattern(String value) {
        int timeStart = Math.max(0, value.indexOf(':'));
        int dot = value.indexOf('.', timeStart);
        if (dot < 0) return "";
        int end = dot + 1;
        while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
        return "." + "S".repeat(end - dot - 1);
    }

    /**
     * Epoch formats are rechecked by digit count and range. Any other value must derive exactly
     * the same format string and then parse strictly. "yyyy" is swapped for "uuuu" because STRICT
     * resolution of year-of-era needs an era field. Locale.ENGLISH makes month and day names
     * parse.
     */
    private boolean timestampMatches(String value, String format) {
        if ("epochSeconds".equals(format)) return value.matches("\\d{10}") && plausibleEpoch(value, false);
        if ("epochMillis".equals(format)) return value.matches("\\d{13}") && plausibleEpoch(value, true);
        if (!format.equals(timestampFormatFor(value))) return false;
        try {
            DateTimeFormatter.ofPattern(format.replace("yyyy", "uuuu"), Locale.ENGLISH)
                    .withResolverStyle(ResolverStyle.STRICT).parse(value);
            return true;
        } catch (DateTimeParseException | IllegalArgumentException exception) {
            return false;
        }
    }

    private boolean plausibleEpoch(String value, boolean milliseconds) {
        try {
            long raw = Long.parseLong(value);
            long seconds = milliseconds ? raw / 1000 : raw;
            return seconds >= MIN_TIMESTAMP_SECONDS && seconds < MAX_TIMESTAMP_SECONDS;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Only nulls are removed here, so blank strings still count for the int/long check. No
     * non-null values gives ".+", and any unknown type takes the string path.
     */
    public String regexForValues(List<String> values, String type) {
        var nonNull = values.stream().filter(Objects::nonNull).toList();
        if (nonNull.isEmpty()) return ".+";
        return switch (type) {
            // Looser than UUID: any 36 characters drawn from hex digits and '-'.
            case "uuid" -> "[0-9a-fA-F\\-]{36}";
            case "int", "long" -> {
                boolean hasNegative = nonNull.stream().anyMatch(v -> v.startsWith("-"));
                yield hasNegative ? "-?\\d+" : "\\d+";
            }
            case "timestamp" -> {
                String format = detectTimestampFormat(nonNull);
                // Epoch formats get fixed digit counts. Every other result, including no shared
                // format, gets one broad class of the characters formatted timestamps use.
                yield "epochSeconds".equals(format) ? "\\d{10}"
                        : "epochMillis".equals(format) ? "\\d{13}"
                        : "[0-9A-Za-z:+,./'\\- ]+";
            }
            default -> {
                // The result is the quoted prefix, then the character class, then the quoted
                // suffix. For example, "ORD-123" and "ORD-456" give prefix "ORD-", no suffix and
                // DIGITS, so the regex is \QORD-\E\d+ followed by \Q\E.
                var pattern = inferStringPattern(nonNull);
                String charClass = switch (pattern.getCharacterClass()) {
                    case "DIGITS" -> "\\d+";
                    case "HEX" -> "[0-9a-fA-F]+";
                    case "ALPHANUM" -> "[A-Za-z0-9]+";
                    case "ALPHANUM_DASH" -> "[A-Za-z0-9_-]+";
                    // PRINTABLE maps to any run without a double quote or '&'.
                    default -> "[^\"&]+";
                };
                String prefix = Pattern.quote(pattern.getPrefix());
                String suffix = Pattern.quote(pattern.getSuffix());
                yield prefix + charClass + suffix;
            }
        };
    }

    /**
     * Infers structured pattern info (prefix, suffix, character class, length) from a list of sample values.
     */
    public StringPatternInfo inferStringPattern(List<String> values) {
        // Nulls and blanks are dropped. If nothing remains, the result has no prefix or suffix,
        // ALPHANUM, and lengths 1 to 16.
        var nonNull = values.stream().filter(Objects::nonNull).filter(v -> !v.isBlank()).toList();
        if (nonNull.isEmpty()) return new StringPatternInfo("", "", "ALPHANUM", 1, 16);
        int minLen = nonNull.stream().mapToInt(String::length).min().orElse(1);
        int maxLen = nonNull.stream().mapToInt(String::length).max().orElse(minLen);
        String prefix = commonPrefix(nonNull);
        String suffix = commonSuffix(nonNull);

        int safePrefixLen = prefix.length();
        int safeSuffixLen = suffix.length();
        // If the prefix and suffix together cover the shortest value, the suffix is dropped. The
        // prefix is also cut to minLen - 1 when it alone covers it, so at least one character
        // stays variable. For example, "abc","abc" end with prefix "ab" and no suffix.
        if (safePrefixLen + safeSuffixLen >= minLen) {
            suffix = "";
            safeSuffixLen = 0;
            if (safePrefixLen >= minLen) {
                prefix = prefix.substring(0, minLen - 1);
            }
        }
        // Effectively final copies are needed for use inside the lambda.
        final String finalPrefix = prefix;
        final String finalSuffix = suffix;
        var cores = nonNull.stream()
                .map(v -> extractCore(v, finalPrefix, finalSuffix))
                .toList();
        String charClass = detectCharacterClass(cores);
        return new StringPatternInfo(prefix, suffix, charClass, minLen, maxLen);
    }

    /**
     * Uses the first value as the reference and shrinks the shared length for each other value,
     * stopping early once it reaches 0.
     */
    private String commonPrefix(List<String> values) {
        if (values.isEmpty()) return "";
        String ref = values.getFirst();
        int len = ref.length();
        for (int i = 1; i < values.size() && len > 0; i++) {
            String v = values.get(i);
            int max = Math.min(len, v.length());
            int j = 0;
            while (j < max && ref.charAt(j) == v.charAt(j)) j++;
            len = j;
        }
        return ref.substring(0, len);
    }

    /**
     * Mirrors commonPrefix but compares characters from the end of each string.
     */
    private String commonSuffix(List<String> values) {
        if (values.isEmpty()) return "";
        String ref = values.getFirst();
        int len = ref.length();
        for (int i = 1; i < values.size() && len > 0; i++) {
            String v = values.get(i);
            int max = Math.min(len, v.length());
            int j = 0;
            while (j < max && ref.charAt(ref.length() - j - 1) == v.charAt(v.length() - j - 1)) j++;
            len = j;
        }
        return ref.substring(ref.length() - len);
    }

    /**
     * Removes the prefix and suffix, clamping both cuts so overlapping or short values give an
     * empty core instead of an exception. "ORD-123" with prefix "ORD-" gives "123".
     */
    private String extractCore(String value, String prefix, String suffix) {
        int start = Math.min(prefix.length(), value.length());
        int end = value.length() - Math.min(suffix.length(), Math.max(0, value.length() - start));
        if (end < start) end = start;
        return value.substring(start, end);
    }

    /**
     * The narrowest class is tried first: all-digit cores are also hex, so the order decides the
     * result. Empty cores match every test and therefore give DIGITS.
     */
    private String detectCharacterClass(List<String> values) {
        boolean allDigits = values.stream().allMatch(v -> v.matches("\\d*"));
        if (allDigits) return "DIGITS";
        boolean allHex = values.stream().allMatch(v -> v.matches("[0-9a-fA-F]*"));
        if (allHex) return "HEX";
        boolean allAlphaNum = values.stream().allMatch(v -> v.matches("[A-Za-z0-9]*"));
        if (allAlphaNum) return "ALPHANUM";
        boolean allAlphaNumDash = values.stream().allMatch(v -> v.matches("[A-Za-z0-9_-]*"));
        if (allAlphaNumDash) return "ALPHANUM_DASH";
        return "PRINTABLE";
    }
}
