/*
 * Holds a callback's settings as Jackson binds them: transport, endpoint or URL, method, headers,
 * body and key templates, topic, delay bounds and request matchers. Defaults are enabled, async,
 * transport "http" and method "POST". With NON_DEFAULT inclusion, fields still equal to those
 * defaults are left out when serialized. Unknown JSON properties go into extensionFields through
 * the any-setter and are written back through the any-getter, so they survive a round trip.
 */
package com.solletor.mock.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class CallbackDefinition {
    private boolean enabled = true;
    private String transport = "http";
    private String endpoint;
    /**
     * Input may use bodyTemplate as another name for body; output uses body.
     */
    @JsonAlias("bodyTemplate")
    private String body;
    /**
     * Boxed Longs, so null means the delay was not given.
     */
    private Long delayMs;
    private Long minDelayMs;
    private Long maxDelayMs;
    private boolean async = true;

    private String method = "POST";
    private String url;
    private Map<String, String> headers;

    @JsonSetter("mediaType")
    @Deprecated
    public void setMediaType(String mediaType) {
        this.legacyMediaType = mediaType;
    }

    @JsonIgnore
    @Deprecated
    public String getMediaType() {
        return legacyMediaType;
    }

    @JsonIgnore
    private String legacyMediaType;

    private String topic;
    /**
     * Input may use keyTemplate as another name for key.
     */
    @JsonAlias("keyTemplate")
    private String key;

    private List<RequestMatcherDefinition> requestMatchers;

    @JsonIgnore
    private final Map<String, JsonNode> extensionFields = new LinkedHashMap<>();

    @JsonAnySetter
    public void setExtensionField(String name, JsonNode value) {
        extensionFields.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, JsonNode> extensionFields() {
        return extensionFields;
    }

    @JsonIgnore
    public String getBodyTemplate() {
        return body;
    }

    @JsonIgnore
    public void setBodyTemplate(String bodyTemplate) {
        this.body = bodyTemplate;
    }

    @JsonIgnore
    public String getKeyTemplate() {
        return key;
    }

    @JsonIgnore
    public void setKeyTemplate(String keyTemplate) {
        this.key = keyTemplate;
    }
}
