/*
 * Jackson picks the concrete request class from the existing protocol property. That property
 * stays visible to the chosen subtype, and a missing or unknown protocol falls back to
 * GenericRequestLog.
 */
package com.solletor.logger.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Protocol model for recorded requests, resolved by the {@code protocol} property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocol", visible = true,
        defaultImpl = GenericRequestLog.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = HttpRequestLog.class, name = "http"),
        @JsonSubTypes.Type(value = KafkaRequestLog.class, name = "kafka"),
        @JsonSubTypes.Type(value = GenericRequestLog.class, name = "generic")
})
public interface RequestLog {
    String getProtocol();

    // Null means the size is unknown. Subtypes may override this with a real value.
    default Long getSize() {
        return null;
    }
}
