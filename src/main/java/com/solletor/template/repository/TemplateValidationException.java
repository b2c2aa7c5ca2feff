package com.solletor.template.repository;

/**
 * Signals a template document that is structurally invalid for its protocol.
 * <p>
 * Unchecked and an {@link IllegalArgumentException}, so the admin endpoints answer 400.
 */
public class TemplateValidationException extends IllegalArgumentException {

    public TemplateValidationException(String message) {
        super(message);
    }
}
