package com.solletor.protocol.api.template;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Protocol-neutral view of a mock template as seen by protocol execution code.
 */
public interface ProtocolTemplateView {

    String id();

    String protocol();

    String endpoint();

    JsonNode settings();

    JsonNode request();

    JsonNode requestSample();

    JsonNode response();

    /**
     * A null response gives an empty list, never a list that holds null.
     */
    default List<JsonNode> responses() {
        JsonNode response = response();
        return response == null ? List.of() : List.of(response);
    }

    JsonNode variables();

    JsonNode callbacks();
}
