/*
 * Holds one template variable's settings as a JSON-bound bean and prunes them down to what its
 * source and generator actually use. Jackson ignores unknown properties when reading and writes
 * only non-null fields, so every field that trimForGeneratedTemplate nulls drops out of the
 * output. Pruning first turns blank strings into null. A non-generated variable then loses
 * recordedValues and its generator settings, while a generated one keeps only the fields its
 * generator needs, after legacy values are copied into that generator's own fields.
 */
package com.solletor.template.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateVariable {

  private String name;
  private String source;
  private String regex;
  private Integer group;
  private String generator;
  private Integer minLength;
  private Integer maxLength;
  private String prefix;
  private String suffix;
  private Long minValue;
  private Long maxValue;
  private Integer minDigits;
  private Integer maxDigits;
  private Boolean allowNegative;
  private String alphabet;
  private String format;
  private String shift;
  private Integer start;
  private Integer step;
  private List<TemplateVariableOption> options;
  private String characterClass;
  private Set<String> recordedValues;

  public TemplateVariable(
      String name,
      String source,
      String regex,
      Integer group,
      String generator,
      Integer minLength,
      Integer maxLength,
      String prefix,
      String suffix,
      String characterClass,
      Set<String> recordedValues) {
    this.name = name;
    this.source = source;
    this.regex = regex;
    this.group = group;
    this.generator = generator;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.prefix = prefix;
    this.suffix = suffix;
    this.characterClass = characterClass;
    this.recordedValues = recordedValues;
  }

  /**
   * Blanks out empty strings and drops every field that does not apply to this variable's
   * source or generator type, moving legacy values into their generator-specific fields.
   */
  public void trimForGeneratedTemplate() {
    // Blanking runs first so the null checks below treat an empty or whitespace-only string the
    // same as a missing one.
    regex = blankToNull(regex);
    prefix = blankToNull(prefix);
    suffix = blankToNull(suffix);
    characterClass = blankToNull(characterClass);
    alphabet = blankToNull(alphabet);
    format = blankToNull(format);
    shift = blankToNull(shift);

    if (!"generated".equals(source)) {
      recordedValues = null;
      clearGeneratorFields();
      // A structured request source with no group drops its regex, and any source left without a
      // regex drops its group, so group survives only beside a regex.
      if (group == null && isStructuredRequestSource(source)) {
        regex = null;
      }
      if (regex == null || regex.isBlank()) {
        group = null;
      }
      return;
    }

    // Matching is case-insensitive; a null or unrecognised generator falls to the default branch
    // and keeps all its fields.
    switch (generator == null ? "" : generator.toLowerCase()) {
      case "uuid" -> {
        // uuid takes no parameters, so everything except name, source, generator and
        // recordedValues is cleared, including options.
        clearAllGeneratorParameters();
      }
      case "randomint" -> {
        // Legacy lengths become digit counts only when the digit fields are unset, and the regex
        // is read before clearExtractionFields wipes it; for example minLength 3, maxLength 5 and
        // regex "-?\d+" give minDigits 3, maxDigits 5 and allowNegative true.
        if (minDigits == null) {
          minDigits = minLength;
        }
        if (maxDigits == null) {
          maxDigits = maxLength;
        }
        if (allowNegative == null && regex != null && regex.startsWith("-?")) {
          allowNegative = true;
        }
        clearExtractionFields();
        minLength = null;
        maxLength = null;
        prefix = null;
        suffix = null;
        characterClass = null;
        alphabet = null;
        format = null;
        shift = null;
        start = null;
        step = null;
      }
      case "randomstring" -> {
        // The alphabet falls back to characterClass before that field is nulled below; lengths,
        // prefix, suffix and options are kept.
        if (alphabet == null || alphabet.isBlank()) {
          alphabet = characterClass;
        }
        clearExtractionFields();
        minValue = null;
        maxValue = null;
        minDigits = null;
        maxDigits = null;
        allowNegative = null;
        characterClass = null;
        format = null;
        shift = null;
        start = null;
        step = null;
      }
      case "currenttime" -> {
        // format and shift borrow characterClass and suffix before clearLengthAndStringFields
        // nulls both, so these steps must stay in this order.
        if (format == null || format.isBlank()) {
          format = characterClass;
        }
        if (shift == null || shift.isBlank()) {
          shift = suffix;
        }
        clearExtractionFields();
        clearLengthAndStringFields();
        minValue = null;
        maxValue = null;
        minDigits = null;
        maxDigits = null;
        allowNegative = null;
        alphabet = null;
        start = null;
        step = null;
      }
      case "sequence" -> {
        // start takes minLength when unset, which is read before the length fields are cleared;
        // step is kept.
        if (start == null) {
          start = minLength;
        }
        clearExtractionFields();
        clearLengthAndStringFields();
        minValue = null;
        maxValue = null;
        minDigits = null;
        maxDigits = null;
        allowNegative = null;
        alphabet = null;
        format = null;
        shift = null;
      }
      case "option" -> {
        // Among the generator settings, only options survives.
        clearExtractionFields();
        clearLengthAndStringFields();
        minValue = null;
        maxValue = null;
        minDigits = null;
        maxDigits = null;
        allowNegative = null;
        alphabet = null;
        format = null;
        shift = null;
        start = null;
        step = null;
      }
      default -> {}
    }
  }

  /**
   * Used for non-generated variables: nulls the generator name, options and every generator
   * setting, but leaves regex and group in place for extraction.
   */
  private void clearGeneratorFields() {
    generator = null;
    clearLengthAndStringFields();
    minValue = null;
    maxValue = null;
    minDigits = null;
    maxDigits = null;
    allowNegative = null;
    alphabet = null;
    format = null;
    shift = null;
    start = null;
    step = null;
    options = null;
  }

  /**
   * Unlike clearGeneratorFields, keeps the generator name but also clears regex and group.
   */
  private void clearAllGeneratorParameters() {
    clearExtractionFields();
    clearLengthAndStringFields();
    minValue = null;
    maxValue = null;
    minDigits = null;
    maxDigits = null;
    allowNegative = null;
    alphabet = null;
    format = null;
    shift = null;
    start = null;
    step = null;
    options = null;
  }

  private void clearExtractionFields() {
    regex = null;
    group = null;
  }

  private void clearLengthAndStringFields() {
    minLength = null;
    maxLength = null;
    prefix = null;
    suffix = null;
    characterClass = null;
  }

  /**
   * body, header, headers and query match by prefix with a trailing dot, path segments by prefix,
   * and the partition and offset names only exactly; null never counts as structured.
   */
  private boolean isStructuredRequestSource(String value) {
    if (value == null) {
      return false;
    }
    return value.startsWith("request.body.")
        || value.startsWith("request.header.")
        || value.startsWith("request.headers.")
        || value.startsWith("request.query.")
        || value.startsWith("request.path.segment")
        || value.equals("request.partition")
        || value.equals("request.offset")
        || value.equals("kafka.partition")
        || value.equals("kafka.offset");
  }

  private String blankToNull(String value) {
    return value == null || value.isBlank() ? null : value;
  }
}
