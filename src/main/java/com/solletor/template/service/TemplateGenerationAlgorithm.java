/*
 * Names the two template generation algorithms together with their lowercase external strings, and
 * parses a string back into one of them.
 */
package com.solletor.template.service;

import java.util.Locale;

public enum TemplateGenerationAlgorithm {
    LEGACY("legacy"),
    SWLR_LCS("swlr-lcs");

    private final String value;

    TemplateGenerationAlgorithm(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static TemplateGenerationAlgorithm from(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (TemplateGenerationAlgorithm algorithm : values()) {
            if (algorithm.value.equals(normalized)) {
                return algorithm;
            }
        }
        // Null, blank or unknown input falls back here. For example, " Legacy " trims and
        // lowercases to "legacy" and gives LEGACY, while "foo" gives SWLR_LCS.
        return SWLR_LCS;
    }
}
