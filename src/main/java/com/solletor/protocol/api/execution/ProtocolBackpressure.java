/*
 * Lists the backpressure choices an execution profile can carry.
 */
package com.solletor.protocol.api.execution;

public enum ProtocolBackpressure {
    REJECT,
    PAUSE_READS,
    BLOCK_SOURCE
}
