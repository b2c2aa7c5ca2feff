/*
 * Record that pairs a file name with a map of property values; it keeps the given map reference.
 */
package com.solletor.template.model;

import java.util.Map;

public record TemplatePropertyUpdate(
    String fileName,
    Map<String, Object> properties
) {
}
