package com.solletor.protocol.api.codec;

import java.net.SocketAddress;

/** Connection facts handed to a codec: the instance id and both socket addresses. */
public record ProtocolConnectionContext(String endpoint, SocketAddress localAddress, SocketAddress remoteAddress) {
}
