package com.solletor.protocol.api.exchange;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/** Outcome of one exchange; {@code callbacks} and {@code variables} are informational. */
public record ProtocolExchangeResult(
        String exchangeId,
        boolean matched,
        String templateId,
        List<ProtocolResponse> responses,
        List<JsonNode> callbacks,
        Map<String, String> variables,
        boolean loggingEnabled) {

    public static ProtocolExchangeResult noMatch(String exchangeId) {
        return new ProtocolExchangeResult(exchangeId, false, null, List.of(), List.of(), Map.of(), false);
    }

    /** The same result narrowed to one response, so a codec encodes one reply per frame. */
    public ProtocolExchangeResult forResponse(ProtocolResponse response) {
        return new ProtocolExchangeResult(exchangeId, matched, templateId, List.of(response), callbacks, variables,
                loggingEnabled);
    }
}
