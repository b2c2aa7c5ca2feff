/*
 * Defines the contract a protocol plugin fulfils. Most defaults go through definition(), which
 * loads the protocol definition for the runtime class of the plugin. Descriptor, runtime, message,
 * template, template preparation and routing keys are all read from it. The remaining defaults
 * give concurrent execution, no codec, empty initialize and close, and a createInstance that
 * throws.
 */
package com.solletor.protocol.api.plugin;

import com.solletor.protocol.api.codec.ProtocolCodec;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.matching.ProtocolRoutingPlan;
import com.solletor.protocol.api.metadata.ProtocolDefinition;
import com.solletor.protocol.api.metadata.ProtocolDefinitions;
import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.api.metadata.ProtocolRuntimeDefinition;
import com.solletor.protocol.api.metadata.ProtocolTemplateDefinition;
import com.solletor.protocol.api.template.PreparedProtocolTemplate;
import com.solletor.protocol.api.template.ProtocolTemplateView;

import java.util.List;
import java.util.Optional;

public interface ProtocolPlugin {
    /**
     * ProtocolValidation.plugin rejects any descriptor whose apiVersion differs from this value.
     */
    int API_VERSION = 4;

    default ProtocolDefinition definition() {
        // getClass() is the concrete plugin class, so a subclass loads its own definition rather
        // than that of the interface.
        return ProtocolDefinitions.load(getClass());
    }

    default ProtocolDescriptor descriptor() {
        return definition().descriptor();
    }

    default ProtocolRuntimeDefinition runtime() {
        return definition().runtime();
    }

    default ProtocolMessageDefinition message() {
        return definition().message();
    }

    default ProtocolTemplateDefinition templateDefinition() {
        return definition().template();
    }

    default ProtocolExecutionProfile executionProfile() {
        return ProtocolExecutionProfile.concurrent();
    }

    /**
     * With no codec, validation rejects a descriptor advertising CODEC; with one, CODEC is added
     * to the validated descriptor.
     */
    default Optional<ProtocolCodec> codec() {
        return Optional.empty();
    }

    default void initialize(ProtocolPluginContext context) throws Exception {
    }

    /**
     * Uses the same routing definition as routingKeys, so prepared templates and request keys come
     * from one set of fields and constraints.
     */
    default PreparedProtocolTemplate prepare(ProtocolTemplateView template) {
        return ProtocolRoutingPlan.prepare(definition().routing(), template);
    }

    default List<String> routingKeys(ProtocolMessageView request) {
        return ProtocolRoutingPlan.keys(definition().routing(), request);
    }

    /**
     * Plugins that manage connector instances override this; the default throws
     * UnsupportedOperationException naming the protocol id.
     */
    default ProtocolPluginInstance createInstance(
            ProtocolInstanceDefinition definition,
            ProtocolPluginContext context
    ) throws Exception {
        throw new UnsupportedOperationException(
                "Protocol " + descriptor().id() + " does not own connector instances");
    }

    default void close() throws Exception {
    }
}
