package com.solletor.protocol.api.template;

import com.solletor.protocol.api.exchange.ProtocolMessageView;

/**
 * In-memory compiled form of a protocol template.
 */
public interface PreparedProtocolTemplate {

    /**
     * For HTTP this is "METHOD|segment", with "*" standing in for either part when it is
     * unconstrained.
     */
    String routingKey();

    ProtocolMatch match(ProtocolMessageView req);
}
