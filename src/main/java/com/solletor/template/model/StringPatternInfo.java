/*
 * Immutable group of a prefix, a suffix, a character class and a length range, all fixed at
 * construction; nothing checks that minLength ≤ maxLength.
 */
package com.solletor.template.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StringPatternInfo {
    private final String prefix;
    private final String suffix;
    private final String characterClass;
    private final int minLength;
    private final int maxLength;
}
