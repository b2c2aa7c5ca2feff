/*
 * Models one choice for an option generator, a string value with an optional weight, and maps it
 * to and from two JSON shapes: a bare string or an object with value and weight. fromJson and
 * toJson mirror each other, so an option written without a weight reads back from a plain string.
 */
package com.solletor.template.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateVariableOption {

  private String value;
  private Double weight;

  /** Accepts either a plain string or an object with a string value and an optional numeric weight. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static TemplateVariableOption fromJson(JsonNode node) {
    // In delegating mode Jackson passes the whole JSON node here; a bare string gets a null
    // weight.
    if (node != null && node.isTextual()) {
      return new TemplateVariableOption(node.textValue(), null);
    }
    if (node != null && node.isObject()) {
      JsonNode valueNode = node.get("value");
      JsonNode weightNode = node.get("weight");
      if (valueNode == null || !valueNode.isTextual()) {
        throw new IllegalArgumentException("Option object must contain a string value");
      }
      // An absent or JSON null weight is stored as null; any other number is widened with
      // doubleValue, so 2 becomes 2.0.
      if (weightNode != null && !weightNode.isNull() && !weightNode.isNumber()) {
        throw new IllegalArgumentException("Option weight must be a number");
      }
      return new TemplateVariableOption(
          valueNode.textValue(),
          weightNode == null || weightNode.isNull() ? null : weightNode.doubleValue());
    }
    // Numbers, arrays, booleans and null nodes all reach this point and are rejected.
    throw new IllegalArgumentException("Option must be a string or an object with value and weight");
  }

  /** Serializes unweighted options as a plain string and weighted ones as an object. */
  @JsonValue
  public Object toJson() {
    if (weight == null) {
      return value;
    }
    // A LinkedHashMap keeps value ahead of weight in the written object.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("value", value);
    result.put("weight", weight);
    return result;
  }
}
