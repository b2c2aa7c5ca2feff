/*
 * Wraps another message view to attach the endpoint the message arrived on. endpoint() and lookups
 * of "endpoint" or "request.endpoint" answer with the wrapper's endpoint. Every other call goes to
 * the delegate, so a view like the Kafka one, which would otherwise report "default", shows the
 * real endpoint.
 */
package com.solletor.protocol.connector;

import com.solletor.protocol.api.exchange.ProtocolMessageView;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

final class EndpointMessageView implements ProtocolMessageView {

    private final String endpoint;
    private final ProtocolMessageView delegate;

    EndpointMessageView(String endpoint, ProtocolMessageView delegate) {
        this.endpoint = endpoint;
        this.delegate = delegate;
    }

    @Override
    public String protocol() {
        return delegate.protocol();
    }

    @Override
    public String endpoint() {
        return endpoint;
    }

    @Override
    public String messageType() {
        return delegate.messageType();
    }

    @Override
    public Optional<Object> value(String path) {
        // Matching ignores case but does not trim, so " endpoint" still goes to the delegate.
        if (path != null && (path.equalsIgnoreCase("endpoint")
                || path.equalsIgnoreCase("request.endpoint"))) {
            // Optional.of requires a non-null endpoint here.
            return Optional.of(endpoint);
        }
        return delegate.value(path);
    }

    @Override
    public Optional<ByteBuffer> raw() {
        return delegate.raw();
    }

    @Override
    public Long payloadSize() {
        return delegate.payloadSize();
    }

    @Override
    public Map<String, Object> logFields() {
        return delegate.logFields();
    }
}
