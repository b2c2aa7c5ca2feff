/*
 * Asks each extractor in list order whether it supports the content type and body, and returns the
 * first match's map, or an empty map when none does.
 */
package com.solletor.template.service;

import com.solletor.template.service.extractors.BodyValueExtractor;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BodyValueExtractorService {
    private final List<BodyValueExtractor> extractors;

    public BodyValueExtractorService(List<BodyValueExtractor> extractors) {
        this.extractors = extractors;
    }

    public Map<String, String> extract(String contentType, String body) {
        for (BodyValueExtractor extractor : extractors) {
            if (extractor.supports(contentType, body)) {
                return extractor.extract(body);
            }
        }
        return Map.of();
    }
}
