/*
 * Snapshot of the protocol manager: load generation and time, plugin and instance statuses, and
 * errors.
 */
package com.solletor.protocol.runtime;

import java.time.Instant;
import java.util.List;

public record ProtocolManagerStatus(long generation, Instant loadedAt, List<ProtocolPluginStatus> plugins,
                                    List<ProtocolInstanceStatus> instances, List<String> errors) {}
