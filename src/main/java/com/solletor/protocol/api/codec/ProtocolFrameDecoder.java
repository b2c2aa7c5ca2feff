package com.solletor.protocol.api.codec;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/** Splits one TCP byte stream into message frames; one instance per connection. */
public interface ProtocolFrameDecoder {

    /**
     * Consumes all of {@code input} (the host clears it afterwards), buffering partial frames itself.
     * Each emitted frame must own its bytes: a copy, never a slice of {@code input}.
     */
    void feed(ByteBuffer input, Consumer<ByteBuffer> frames) throws Exception;

    /** Called at end of stream to flush, or reject, a trailing partial frame. */
    void end(Consumer<ByteBuffer> frames) throws Exception;
}
