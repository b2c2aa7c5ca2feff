/*
 * Plugin instance that supplies its own exchange executor; validation rejects it when execution()
 * returns null.
 */
package com.solletor.protocol.api.plugin;

import com.solletor.protocol.api.execution.ProtocolExchangeExecutor;

public interface ManagedProtocolInstance extends ProtocolPluginInstance {
    ProtocolExchangeExecutor execution();
}
