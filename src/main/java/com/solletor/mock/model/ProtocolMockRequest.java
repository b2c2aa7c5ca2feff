/*
 * Wraps a protocol message view as a mock request and rejects a null message at construction.
 * Typed accessors return null when the named value is absent. Numeric and map values are converted
 * by the MessageFields helpers.
 */
package com.solletor.mock.model;

import com.solletor.protocol.api.exchange.ProtocolMessageView;

import java.util.Map;
import java.util.Objects;

public record ProtocolMockRequest(ProtocolMessageView message) implements MockRequest {

    public ProtocolMockRequest {
        Objects.requireNonNull(message, "message");
    }

    public String text(String name) {
        return message.text(name).orElse(null);
    }

    public Long longValue(String name) {
        return MessageFields.numberValue(message.value(name).orElse(null));
    }

    public Integer integer(String name) {
        Long value = longValue(name);
        // Math.toIntExact throws ArithmeticException when the Long is outside int range, for
        // example 3,000,000,000.
        return value == null ? null : Math.toIntExact(value);
    }

    public Map<String, String> stringMap(String name) {
        return MessageFields.stringMapValue(message.value(name).orElse(null));
    }
}
