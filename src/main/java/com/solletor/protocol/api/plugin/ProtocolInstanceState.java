/*
 * Lifecycle states of a plugin instance; health uses NEW when no state is given.
 */
package com.solletor.protocol.api.plugin;

public enum ProtocolInstanceState {
    NEW,
    STARTING,
    RUNNING,
    DEGRADED,
    STOPPING,
    STOPPED,
    FAILED
}
