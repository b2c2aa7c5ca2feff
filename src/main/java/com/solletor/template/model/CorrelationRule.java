/*
 * Mutable holder of five strings, set together by the all-args constructor and changeable later
 * through setters; nothing is checked or defaulted.
 */
package com.solletor.template.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class CorrelationRule {

    private String variableName;
    private String requestLocation;
    private String responseLocation;
    private String regex;
    private String replacement;
}
