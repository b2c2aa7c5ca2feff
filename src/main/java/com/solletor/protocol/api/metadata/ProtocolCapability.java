/*
 * Capability flags a protocol declares, read from protocol.yml by constant name.
 */
package com.solletor.protocol.api.metadata;

public enum ProtocolCapability {
    CORE_MANAGED_CONNECTOR,
    CODEC,
    NATIVE_RUNTIME,
    REQUEST_RESPONSE,
    CALLBACKS,
    CORRELATION,
    ORDERED_DELIVERY,
    CONNECTION_ORIENTED,
    DATAGRAM
}
