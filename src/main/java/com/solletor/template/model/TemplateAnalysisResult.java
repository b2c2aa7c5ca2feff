/*
 * Collects templates in insertion order. getTemplates returns the live list, so callers can add or
 * remove entries directly.
 */
package com.solletor.template.model;

import java.util.ArrayList;
import java.util.List;

public class TemplateAnalysisResult {

    private final List<MockTemplate> templates = new ArrayList<>();

    public List<MockTemplate> getTemplates() {
        return templates;
    }

    public void addTemplate(MockTemplate template) {
        templates.add(template);
    }
}
