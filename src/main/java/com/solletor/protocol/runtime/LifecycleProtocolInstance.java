/*
 * Wraps a plugin instance and records its lifecycle state in a volatile field that any thread can
 * read. start moves NEW to STARTING and then RUNNING, close moves to STOPPING and then STOPPED,
 * and a failure in either step marks FAILED and rethrows.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.plugin.ProtocolInstanceHealth;
import com.solletor.protocol.api.plugin.ProtocolInstanceState;
import com.solletor.protocol.api.plugin.ProtocolPluginInstance;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/** Tracks the lifecycle state of a delegated plugin instance. */
final class LifecycleProtocolInstance implements ProtocolPluginInstance {
  private final ProtocolPluginInstance delegate;
  private final boolean defaultHealth;
  private volatile ProtocolInstanceState state = ProtocolInstanceState.NEW;

  LifecycleProtocolInstance(ProtocolPluginInstance delegate) {
    this.delegate = delegate;
    try {
      // True when the delegate's public health() resolves to the interface declaration, meaning
      // the delegate does not override it.
      defaultHealth = delegate.getClass().getMethod("health").getDeclaringClass() == ProtocolPluginInstance.class;
    } catch (NoSuchMethodException failure) {
      throw new IllegalArgumentException(failure);
    }
  }

  @Override
  public String id() {
    return delegate.id();
  }

  @Override
  public void start() throws Exception {
    state = ProtocolInstanceState.STARTING;
    try {
      delegate.start();
      state = ProtocolInstanceState.RUNNING;
    } catch (Exception failure) {
      state = ProtocolInstanceState.FAILED;
      throw failure;
    }
  }

  @Override
  public ProtocolInstanceHealth health() {
    // The delegate reports its own health only when it overrides health() and is running;
    // otherwise a report is built from the tracked state, with the state name as its text.
    return !defaultHealth && state == ProtocolInstanceState.RUNNING
        ? delegate.health()
        : new ProtocolInstanceHealth(
            state, state.name(), null, Map.of());
  }

  @Override
  public CompletionStage<Void> send(JsonNode message) {
    return delegate.send(message);
  }

  @Override
  public CompletionStage<Long> sendMeasured(JsonNode message) {
    return delegate.sendMeasured(message);
  }

  @Override
  public void close() throws Exception {
    // A repeated close after a successful one does nothing, while close after FAILED calls the
    // delegate again.
    if (state == ProtocolInstanceState.STOPPED) {
      return;
    }
    state = ProtocolInstanceState.STOPPING;
    try {
      delegate.close();
      state = ProtocolInstanceState.STOPPED;
    } catch (Exception failure) {
      state = ProtocolInstanceState.FAILED;
      throw failure;
    }
  }
}
