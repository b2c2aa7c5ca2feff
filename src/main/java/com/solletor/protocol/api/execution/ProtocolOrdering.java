/*
 * Lists the ordering scopes an execution profile can request.
 */
package com.solletor.protocol.api.execution;

public enum ProtocolOrdering {
    NONE,
    CONNECTION,
    PARTITION_KEY,
    GLOBAL
}
