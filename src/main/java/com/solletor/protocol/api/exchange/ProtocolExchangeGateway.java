package com.solletor.protocol.api.exchange;

import java.util.concurrent.CompletionStage;

/** Runs one inbound message through the mock engine: route, render responses, dispatch callbacks. */
@FunctionalInterface
public interface ProtocolExchangeGateway {

    CompletionStage<ProtocolExchangeResult> handle(ProtocolMessageView request);
}
