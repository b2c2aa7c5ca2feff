/*
 * Snapshots a MockTemplate into JSON sections for provider code. Each section comes from the
 * template's source JSON when that object has the key; otherwise it comes from the matching model
 * getter converted by the ObjectMapper, and failing that it is an empty object or array. Every
 * value is deep-copied on construction and again in each getter, so callers cannot change the view
 * or the template.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.template.ProtocolTemplateView;
import com.solletor.template.model.MockTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.StreamSupport;

/** Adapts existing model-bound protocol templates for provider code. */
final class ModelProtocolTemplateView implements ProtocolTemplateView {

  private final String id;
  private final String protocol;
  private final String endpoint;
  private final JsonNode settings;
  private final JsonNode request;
  private final JsonNode requestSample;
  private final JsonNode response;
  private final List<JsonNode> responses;
  private final JsonNode variables;
  private final JsonNode callbacks;

  ModelProtocolTemplateView(MockTemplate template, ObjectMapper objectMapper) {
    this.id = template.getId();
    // A null or blank transport becomes http, and any other value is lowercased, e.g. KAFKA gives
    // kafka.
    this.protocol =
        template.getTransport() == null || template.getTransport().isBlank()
            ? "http"
            : template.getTransport().toLowerCase();
    this.endpoint =
        template.getEndpoint() == null || template.getEndpoint().isBlank()
            ? "default"
            : template.getEndpoint();
    JsonNode source = template.getSourceJson();
    this.settings = section(source, "settings", objectMapper.valueToTree(template.getSettings()),
        objectMapper.createObjectNode());
    this.request = section(source, "request", objectMapper.valueToTree(template.getRequest()),
        objectMapper.createObjectNode());
    this.requestSample = section(source, "requestSample", objectMapper.valueToTree(template.getRequestSample()),
        objectMapper.createObjectNode());
    JsonNode responseSection = section(source, "response", objectMapper.valueToTree(template.getResponse()),
        objectMapper.createObjectNode());
    // Non-empty response documents win. Otherwise an array response section is split into its
    // elements, e.g. [{"a":1},{"b":2}] yields two responses, and any other section becomes a
    // one-element list.
    this.responses =
        template.getResponseDocuments() != null && !template.getResponseDocuments().isEmpty()
            ? template.getResponseDocuments().stream().<JsonNode>map(JsonNode::deepCopy).toList()
            : responseSection.isArray()
                ? StreamSupport.stream(responseSection.spliterator(), false)
                    .<JsonNode>map(JsonNode::deepCopy)
                    .toList()
                : List.of(responseSection.deepCopy());
    // response is the first of responses, e.g. {"a":1} above; an empty object is used only when
    // the list is empty, as happens with an empty response array.
    this.response = responses.isEmpty()
        ? objectMapper.createObjectNode()
        : responses.getFirst().deepCopy();
    this.variables = section(source, "variables", objectMapper.valueToTree(template.getVariables()),
        objectMapper.createArrayNode());
    this.callbacks = section(source, "callbacks", objectMapper.valueToTree(template.getCallbacks()),
        objectMapper.createArrayNode());
  }

  /**
   * A key present in the source wins even when its value is JSON null. A missing key falls back to
   * the model, and a null or JSON-null model falls back to the empty default.
   */
  private JsonNode section(JsonNode source, String name, JsonNode model, JsonNode empty) {
    if (source != null && source.isObject() && source.has(name)) {
      return source.get(name).deepCopy();
    }
    return model == null || model.isNull() ? empty : model.deepCopy();
  }

  @Override public String id() { return id; }
  @Override public String protocol() { return protocol; }
  @Override public String endpoint() { return endpoint; }
  @Override public JsonNode settings() { return settings.deepCopy(); }
  @Override public JsonNode request() { return request.deepCopy(); }
  @Override public JsonNode requestSample() { return requestSample.deepCopy(); }
  @Override public JsonNode response() { return response.deepCopy(); }
  @Override public List<JsonNode> responses() {
    return responses.stream().<JsonNode>map(JsonNode::deepCopy).toList();
  }
  @Override public JsonNode variables() { return variables.deepCopy(); }
  @Override public JsonNode callbacks() { return callbacks.deepCopy(); }
}
