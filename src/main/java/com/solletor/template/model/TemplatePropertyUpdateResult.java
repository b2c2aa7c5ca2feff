/*
 * Record that holds a file name together with its created and updated strings.
 */
package com.solletor.template.model;

public record TemplatePropertyUpdateResult(
    String fileName,
    String created,
    String updated
) {
}
