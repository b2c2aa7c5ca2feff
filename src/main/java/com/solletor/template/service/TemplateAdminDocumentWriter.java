/*
 * Serializes one template or a list of templates to a JSON string through a MockTemplateJsonCodec
 * built from the injected ObjectMapper. The checked IOException is rethrown as an unchecked
 * IllegalStateException that keeps the cause, so callers need no throws clause.
 */
package com.solletor.template.service;

import com.solletor.template.model.MockTemplate;
import com.solletor.template.repository.MockTemplateJsonCodec;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TemplateAdminDocumentWriter {
    private final MockTemplateJsonCodec codec;

    public TemplateAdminDocumentWriter(ObjectMapper objectMapper) {
        // One codec per writer, reused by both write overloads.
        this.codec = new MockTemplateJsonCodec(objectMapper);
    }

    public String write(MockTemplate template) {
        try {
            return codec.write(template);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize template for administration", e);
        }
    }

    public String write(List<MockTemplate> templates) {
        try {
            return codec.write(templates);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize templates for administration", e);
        }
    }
}
