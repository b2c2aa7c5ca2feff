package com.solletor.protocol.runtime;

import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.metadata.ProtocolCapability;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.api.metadata.ProtocolTemplateDefinition;

import java.util.Set;

/** Summary of a loaded protocol plugin. */
public record ProtocolPluginStatus(String id, String displayName, String version, int apiVersion,
                                   boolean builtIn, Set<ProtocolCapability> capabilities,
                                   ProtocolExecutionProfile executionProfile,
                                   ProtocolMessageDefinition message,
                                   ProtocolTemplateDefinition template) {}
