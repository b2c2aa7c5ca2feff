/*
 * Holds one mock template as four nested sections (settings, request, request sample, response)
 * plus variable and callback lists. The flat accessors at the bottom read and write straight
 * through to those sections. Jackson reads the sections directly and ignores unknown fields, while
 * writing goes through MockTemplateJsonSerializer. presentJsonFields and shouldWriteJsonField let
 * a writer limit output to chosen paths, and sourceJson keeps a private copy of a JSON tree; both
 * are kept out of JSON binding.
 */
package com.solletor.template.model;

import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.repository.MockTemplateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(using = MockTemplateJsonSerializer.class)
@JsonPropertyOrder({"settings", "request", "requestSample", "response", "variables", "callbacks"})
public class MockTemplate {
    // Each section starts non-null and the delegating accessors below dereference it, so setting a
    // section to null makes those accessors throw NullPointerException.
    private TemplateSettings settings = new TemplateSettings();
    private TemplateRequest request = new TemplateRequest();
    private TemplateRequestSample requestSample = new TemplateRequestSample();
    private TemplateResponse response = new TemplateResponse();
    // Kept out of JSON binding, and starts as an empty list rather than null.
    @JsonIgnore
    private List<JsonNode> responseDocuments = new ArrayList<>();
    private List<TemplateVariable> variables = new ArrayList<>();
    private List<CallbackDefinition> callbacks = new ArrayList<>();
    // Null means no tracking, so every path may be written; a non-null set, even an empty one,
    // limits writing to its members.
    @JsonIgnore
    private Set<String> presentJsonFields;
    @JsonIgnore
    private JsonNode sourceJson;

    // Stores a LinkedHashSet copy, which keeps the caller's iteration order and is unaffected by
    // later changes to the caller's set; passing null turns tracking off.
    @JsonIgnore
    public void setPresentJsonFields(Set<String> presentJsonFields) {
        this.presentJsonFields = presentJsonFields == null ? null : new LinkedHashSet<>(presentJsonFields);
    }

    // Matches the whole path string exactly: with tracking off any path gives true, and with the
    // set {"a"} the path "a" gives true while "b" gives false.
    @JsonIgnore
    public boolean shouldWriteJsonField(String jsonPath) {
        return presentJsonFields == null || presentJsonFields.contains(jsonPath);
    }

    // Lets callers tell an empty tracked set, which blocks every path, from no tracking at all.
    @JsonIgnore
    public boolean tracksPresentJsonFields() {
        return presentJsonFields != null;
    }

    // Stores a deep copy so later edits to the caller's tree leave the stored one unchanged; the
    // Lombok getter still returns the stored tree itself.
    @JsonIgnore
    public void setSourceJson(JsonNode sourceJson) {
        this.sourceJson = sourceJson == null ? null : sourceJson.deepCopy();
    }

    // These flat accessors are marked @JsonIgnore, so JSON reaches their values only through the
    // section objects.
    @JsonIgnore public String getId() { return settings.getId(); }
    @JsonIgnore public void setId(String value) { settings.setId(value); }

    @JsonIgnore public String getName() { return settings.getName(); }
    @JsonIgnore public void setName(String value) { settings.setName(value); }

    @JsonIgnore public String getFileName() { return settings.getFileName(); }
    @JsonIgnore public void setFileName(String value) { settings.setFileName(value); }

    @JsonIgnore public String getCreated() { return settings.getCreated(); }
    @JsonIgnore public void setCreated(String value) { settings.setCreated(value); }

    @JsonIgnore public String getUpdated() { return settings.getUpdated(); }
    @JsonIgnore public void setUpdated(String value) { settings.setUpdated(value); }

    @JsonIgnore public String getTransport() { return settings.getTransport(); }
    @JsonIgnore public void setTransport(String value) { settings.setTransport(value); }

    @JsonIgnore public String getEndpoint() { return settings.getEndpoint(); }
    @JsonIgnore public void setEndpoint(String value) { settings.setEndpoint(value); }

    // getEnabled returns the raw Boolean, which may be null, while isEnabled reads null as true.
    @JsonIgnore public Boolean getEnabled() { return settings.getEnabled(); }
    @JsonIgnore public void setEnabled(Boolean value) { settings.setEnabled(value); }
    @JsonIgnore public boolean isEnabled() { return settings.isEnabled(); }

    @JsonIgnore public Boolean getLoggingEnabled() { return settings.getLoggingEnabled(); }
    @JsonIgnore public void setLoggingEnabled(Boolean value) { settings.setLoggingEnabled(value); }
    @JsonIgnore public boolean isLoggingEnabled() { return settings.isLoggingEnabled(); }

    @JsonIgnore public List<String> getTags() { return settings.getTags(); }
    @JsonIgnore public void setTags(List<String> value) { settings.setTags(value); }

    @JsonIgnore public String getFolder() { return settings.getFolder(); }
    @JsonIgnore public void setFolder(String value) { settings.setFolder(value); }

    @JsonIgnore public String getCustomHandler() { return settings.getCustomHandler(); }
    @JsonIgnore public void setCustomHandler(String value) { settings.setCustomHandler(value); }

    // The Kafka-named request accessors below share the request section's topic, keyRegex and
    // bodyRegex fields.
    @JsonIgnore public String getMethod() { return request.getMethod(); }
    @JsonIgnore public void setMethod(String value) { request.setMethod(value); }

    @JsonIgnore public String getPathRegex() { return request.getPathRegex(); }
    @JsonIgnore public void setPathRegex(String value) { request.setPathRegex(value); }

    // The matcher list is passed in and out by reference, without copying.
    @JsonIgnore public List<RequestMatcherDefinition> getRequestMatchers() { return request.getMatchers(); }
    @JsonIgnore public void setRequestMatchers(List<RequestMatcherDefinition> value) { request.setMatchers(value); }

    @JsonIgnore public String getKafkaRequestTopic() { return request.getTopic(); }
    @JsonIgnore public void setKafkaRequestTopic(String value) { request.setTopic(value); }

    @JsonIgnore public String getKafkaRequestKeyRegex() { return request.getKeyRegex(); }
    @JsonIgnore public void setKafkaRequestKeyRegex(String value) { request.setKeyRegex(value); }

    @JsonIgnore public String getKafkaRequestBodyRegex() { return request.getBodyRegex(); }
    @JsonIgnore public void setKafkaRequestBodyRegex(String value) { request.setBodyRegex(value); }

    @JsonIgnore public String getQueryTemplate() { return requestSample.getQueryTemplate(); }
    @JsonIgnore public void setQueryTemplate(String value) { requestSample.setQueryTemplate(value); }

    @JsonIgnore public String getRequestBodyTemplate() { return requestSample.getBodyTemplate(); }
    @JsonIgnore public void setRequestBodyTemplate(String value) { requestSample.setBodyTemplate(value); }

    // Status is a primitive int, so an unset response reads as 0.
    @JsonIgnore public int getResponseStatus() { return response.getStatus(); }
    @JsonIgnore public void setResponseStatus(int value) { response.setStatus(value); }

    // The HTTP and Kafka response accessors share fields: both header pairs use one map, and both
    // body setters write the same body.
    @JsonIgnore public Map<String, String> getResponseHeaders() { return response.getHeaders(); }
    @JsonIgnore public void setResponseHeaders(Map<String, String> value) { response.setHeaders(value); }

    // Goes through TemplateResponse.setBody, which also refreshes its cached encoding.
    @JsonIgnore public String getResponseBodyTemplate() { return response.getBody(); }
    @JsonIgnore public void setResponseBodyTemplate(String value) { response.setBody(value); }

    @JsonIgnore public String getKafkaResponseTopic() { return response.getTopic(); }
    @JsonIgnore public void setKafkaResponseTopic(String value) { response.setTopic(value); }

    @JsonIgnore public String getKafkaResponseKeyTemplate() { return response.getKey(); }
    @JsonIgnore public void setKafkaResponseKeyTemplate(String value) { response.setKey(value); }

    @JsonIgnore public String getKafkaResponseBodyTemplate() { return response.getBody(); }
    @JsonIgnore public void setKafkaResponseBodyTemplate(String value) { response.setBody(value); }

    @JsonIgnore public Map<String, String> getKafkaResponseHeaders() { return response.getHeaders(); }
    @JsonIgnore public void setKafkaResponseHeaders(Map<String, String> value) { response.setHeaders(value); }

    @JsonIgnore public Long getDelayMs() { return response.getDelayMs(); }
    @JsonIgnore public void setDelayMs(Long value) { response.setDelayMs(value); }

    @JsonIgnore public Long getMinDelayMs() { return response.getMinDelayMs(); }
    @JsonIgnore public void setMinDelayMs(Long value) { response.setMinDelayMs(value); }

    @JsonIgnore public Long getMaxDelayMs() { return response.getMaxDelayMs(); }
    @JsonIgnore public void setMaxDelayMs(Long value) { response.setMaxDelayMs(value); }
}
