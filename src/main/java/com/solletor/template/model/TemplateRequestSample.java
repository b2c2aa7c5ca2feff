/*
 * Sample request section that holds method, path, query template, topic, key, headers and a body
 * template. Null fields are left out of JSON, and unknown fields are ignored when reading.
 */
package com.solletor.template.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateRequestSample {
    private String method;
    private String path;
    private String queryTemplate;
    private String topic;
    private String key;
    /**
     * A LinkedHashMap keeps headers in insertion order; because it starts empty rather than null,
     * it is still written.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    private String bodyTemplate;
}
