/*
 * Jackson picks the concrete response class from the existing protocol property. That property
 * stays visible to the chosen subtype, and a missing or unknown protocol falls back to
 * GenericResponseLog.
 */
package com.solletor.logger.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Protocol model for recorded responses, resolved by the {@code protocol} property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocol", visible = true,
        defaultImpl = GenericResponseLog.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = HttpResponseLog.class, name = "http"),
        @JsonSubTypes.Type(value = KafkaResponseLog.class, name = "kafka"),
        @JsonSubTypes.Type(value = GenericResponseLog.class, name = "generic")
})
public interface ResponseLog {
    String getProtocol();

    // Null means the size is unknown. Subtypes may override this with a real value.
    default Long getSize() {
        return null;
    }
}
