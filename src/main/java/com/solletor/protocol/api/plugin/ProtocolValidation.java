/*
 * Checks a plugin and its instances against the API contract, with failures raised as
 * IllegalArgumentException. plugin() checks the API version, reconciles the CODEC capability with
 * codec(), and checks every runtime setting rule. It also confirms that routing fields and
 * constraint sources resolve through the definition's message access, then returns a descriptor
 * copy with the reconciled capabilities. instance() matches the CALLBACKS capability against
 * whether the instance can send, and requires managed instances to supply an executor.
 */
package com.solletor.protocol.api.plugin;

import com.solletor.protocol.api.metadata.ProtocolCapability;
import com.solletor.protocol.api.metadata.ProtocolDefinition;
import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.metadata.ProtocolRoutingDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ProtocolValidation {
    private ProtocolValidation() {}
    public static ProtocolDescriptor plugin(ProtocolPlugin plugin) {
        ProtocolDescriptor descriptor = plugin.descriptor();
        if (descriptor.apiVersion() != ProtocolPlugin.API_VERSION) throw new IllegalArgumentException("Protocol API version must be 4");
        // A copy, so adding CODEC below leaves the plugin's own descriptor untouched.
        Set<ProtocolCapability> capabilities = new HashSet<>(descriptor.capabilities());
        boolean provided = plugin.codec().isPresent();
        if (capabilities.contains(ProtocolCapability.CODEC) && !provided) throw new IllegalArgumentException("Protocol advertises CODEC but does not provide one");
        // A codec that was not advertised is accepted, and CODEC is added to the returned
        // descriptor.
        if (provided) capabilities.add(ProtocolCapability.CODEC);
        ProtocolDefinition definition = plugin.definition();
        JsonNode settings = definition.runtime().settings();
        if (!settings.isMissingNode() && !settings.isObject()) throw new IllegalArgumentException("runtime.settings must be an object");
        if (settings.isObject()) settings.properties().forEach(entry -> {
            JsonNode rule = entry.getValue();
            // A rule must be an object whose type, absent meaning string, is one that
            // ProtocolSettings.validate converts. Unsupported types therefore fail here rather
            // than when an instance is configured.
            if (!rule.isObject() || !Set.of("integer", "boolean", "string").contains(rule.path("type").asText("string"))) throw new IllegalArgumentException("Invalid runtime setting schema: " + entry.getKey());
            if (rule.has("min") && rule.has("max") && rule.get("min").asLong() > rule.get("max").asLong()) throw new IllegalArgumentException("Invalid setting range: " + entry.getKey());
            if (rule.has("options") && !rule.get("options").isArray()) throw new IllegalArgumentException("Setting options must be an array: " + entry.getKey());
            // Compiling only checks the syntax; a bad regex throws PatternSyntaxException.
            if (rule.has("pattern")) Pattern.compile(rule.get("pattern").asText());
            // Runs the default through validate with a one-key schema and no supplied values, so
            // the default must pass the same type, range, options and pattern checks. For example,
            // default 0 with min 1 throws.
            if (rule.hasNonNull("default")) ProtocolSettings.validate(Map.of(), JsonNodeFactory.instance.objectNode().set(entry.getKey(), rule));
        });
        for (String path : definition.routing().fields()) {
            // A null from path marks a field the message definition does not know.
            if (definition.access().path(path) == null) throw new IllegalArgumentException("Unknown routing message field: " + path);
        }
        for (ProtocolRoutingDefinition.Constraint rule : definition.routing().constraints()) {
            if (definition.access().path(rule.source()) == null) throw new IllegalArgumentException("Unknown constraint message field: " + rule.source());
        }
        // Rebuilt rather than returned as is, so the capability set reflects the codec check.
        return new ProtocolDescriptor(descriptor.id(), descriptor.displayName(), descriptor.version(), descriptor.apiVersion(), capabilities);
    }

    public static void instance(ProtocolDescriptor descriptor, ProtocolPluginInstance instance) {
        try {
            // An instance counts as a sender if it carries the ProtocolOutboundSender marker or if
            // its public send(JsonNode) is declared anywhere other than the interface default.
            boolean sends = instance instanceof ProtocolOutboundSender
                    || instance.getClass().getMethod("send", JsonNode.class).getDeclaringClass() != ProtocolPluginInstance.class;
            if (descriptor.capabilities().contains(ProtocolCapability.CALLBACKS)) {
                if (!sends) throw new IllegalArgumentException("Protocol advertises CALLBACKS but instance does not implement outbound send");
            } else if (instance instanceof ProtocolOutboundSender) {
                throw new IllegalArgumentException("Outbound instance requires CALLBACKS capability");
            }
            if (instance instanceof ManagedProtocolInstance managed && managed.execution() == null) {
                throw new IllegalArgumentException("Managed instance must supply its exchange executor");
            }
        } catch (NoSuchMethodException failure) {
            // getMethod throwing is reported as an invalid instance with the original failure as
            // cause.
            throw new IllegalArgumentException("Invalid protocol instance", failure);
        }
    }
}
