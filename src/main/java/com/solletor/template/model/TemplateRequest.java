/*
 * Matching section of a template. It holds method and path regex fields, topic, key and body regex
 * fields, and a list of matchers. Null fields are left out of JSON, and unknown fields are ignored
 * when reading.
 */
package com.solletor.template.model;

import com.solletor.mock.model.RequestMatcherDefinition;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateRequest {
    private String method;
    private String pathRegex;
    private String topic;
    private String keyRegex;
    private String bodyRegex;
    /**
     * Starts as an empty list, not null, so under NON_NULL an empty list is still written.
     */
    private List<RequestMatcherDefinition> matchers = new ArrayList<>();
}
