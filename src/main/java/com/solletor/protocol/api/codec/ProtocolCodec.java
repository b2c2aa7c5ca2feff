package com.solletor.protocol.api.codec;

import com.solletor.protocol.api.exchange.ProtocolExchangeResult;
import com.solletor.protocol.api.exchange.ProtocolMessageView;

import java.nio.ByteBuffer;

/** Wire format of a plugin protocol for the shared TCP/UDP connectors. */
public interface ProtocolCodec {

    /** A fresh, stateful frame decoder for one TCP connection. */
    ProtocolFrameDecoder newStreamDecoder();

    /** Turns one frame into a message view whose {@code protocol()} is the plugin id. */
    ProtocolMessageView decode(ByteBuffer frame, ProtocolConnectionContext connection) throws Exception;

    /**
     * Bytes to write for a result: called once per response with a single-response result, or with the
     * whole result when it has no responses (check {@code matched()}). Null means write nothing.
     */
    ByteBuffer encode(ProtocolExchangeResult result, ProtocolConnectionContext connection) throws Exception;

    /** Payload byte count of an encoded reply for logging, or null; gets a read-only duplicate. */
    default Long encodedPayloadSize(ByteBuffer encoded) {
        return (long) encoded.remaining();
    }
}
