/*
 * Immutable description of one protocol. The compact constructor requires a descriptor and fills
 * absent runtime, message, template and routing parts with empty defaults. It hands the message
 * definition to routing.withMessageFields and always builds access from the message definition,
 * replacing any value passed in.
 */
package com.solletor.protocol.api.metadata;

import com.solletor.protocol.api.exchange.ProtocolMessageAccess;
import com.fasterxml.jackson.annotation.JsonIgnore;

public record ProtocolDefinition(
        ProtocolDescriptor descriptor,
        ProtocolRuntimeDefinition runtime,
        ProtocolMessageDefinition message,
        ProtocolTemplateDefinition template,
        ProtocolRoutingDefinition routing,
        @JsonIgnore ProtocolMessageAccess access) {

    public ProtocolDefinition(
            ProtocolDescriptor descriptor,
            ProtocolRuntimeDefinition runtime,
            ProtocolMessageDefinition message,
            ProtocolTemplateDefinition template) {
        this(descriptor, runtime, message, template, null, null);
    }

    public ProtocolDefinition {
        if (descriptor == null) {
            throw new IllegalArgumentException("Protocol descriptor is required");
        }
        runtime = runtime == null ? new ProtocolRuntimeDefinition(null) : runtime;
        message = message == null ? new ProtocolMessageDefinition(null) : message;
        template = template == null ? new ProtocolTemplateDefinition(null, null) : template;
        routing = routing == null ? new ProtocolRoutingDefinition(null, null) : routing;
        routing = routing.withMessageFields(message);
        access = new ProtocolMessageAccess(message);
    }

    @JsonIgnore
    public ProtocolMessageAccess access() {
        return access;
    }
}
