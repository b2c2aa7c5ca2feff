/*
 * Marks an instance that sends outbound messages.
 */
package com.solletor.protocol.api.plugin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.CompletionStage;

public interface ProtocolOutboundSender extends ProtocolPluginInstance {
    /**
     * Redeclared without a body, so implementers must replace the default send that fails;
     * validation requires CALLBACKS for any such instance.
     */
    @Override
    CompletionStage<Void> send(JsonNode message);
}
