/*
 * Plugin contract that produces a string value for a template variable, keyed by name().
 */
package com.solletor.plugin;

import com.solletor.template.model.TemplateVariable;

import java.util.Map;

public interface CustomVariableGenerator {
    String name();

    String generate(TemplateVariable spec, Map<String, String> options);
}
