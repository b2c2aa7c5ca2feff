package com.solletor.template.service.extractors;

import java.util.Map;

/**
 * Flattens a message body into named values, read as {@code request.body.<key>} variable sources.
 * <p>
 * Implementations are Spring beans; the first one that supports a body extracts it.
 */
public interface BodyValueExtractor {

    boolean supports(String contentType, String body);

    Map<String, String> extract(String body);
}
