package com.solletor.protocol.runtime;

import com.solletor.mock.model.CallbackDefinition;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.fasterxml.jackson.databind.JsonNode;

/** Callback definition with preprocessed provider-neutral activation matchers. */
public record PreparedProtocolCallback(
    CallbackDefinition definition,
    JsonNode document,
    ProtocolMatcherSet matchers) {
  /**
   * Creates a prepared callback view.
   *
   * @param definition model definition
   * @param document preserved provider callback document
   * @param matchers compiled activation matchers
   */
  public PreparedProtocolCallback {
    // Copied so later edits by the caller do not reach this callback.
    document = document == null ? null : document.deepCopy();
    // Null matchers are replaced with the result of compile(null), so matches never dereferences
    // null.
    matchers = matchers == null ? ProtocolMatcherSet.compile(null) : matchers;
  }

  /**
   * Returns whether the incoming message activates this callback.
   *
   * @param request provider-neutral request
   * @return match result
   */
  public boolean matches(ProtocolMessageView request) {
    return matchers.matches(request);
  }
}
