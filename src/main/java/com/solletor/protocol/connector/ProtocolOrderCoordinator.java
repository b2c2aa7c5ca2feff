/*
 * Runs each message operation under the lock its ordering mode needs: no lock, one global lock, or
 * one of 256 stripe locks. The stripe is chosen from the connection's remote address or the
 * message's partition-key value. Operations with the same key therefore never overlap, and
 * unrelated keys that land on the same stripe also wait for each other.
 */
package com.solletor.protocol.connector;

import com.solletor.protocol.api.codec.ProtocolConnectionContext;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;

import java.util.concurrent.Callable;

final class ProtocolOrderCoordinator {

    private static final int STRIPES = 256;
    private final Object global = new Object();
    private final Object[] stripes = new Object[STRIPES];

    ProtocolOrderCoordinator() {
        for (var index = 0; index < stripes.length; index++) {
            stripes[index] = new Object();
        }
    }

    <T> T call(
            ProtocolExecutionProfile profile,
            ProtocolMessageView message,
            ProtocolConnectionContext connection,
            Callable<T> operation) throws Exception {
        return switch (profile.ordering()) {
            case NONE -> operation.call();
            case GLOBAL -> locked(global, operation);
            case CONNECTION -> locked(stripe(connection.remoteAddress()), operation);
            case PARTITION_KEY -> locked(
                    stripe(message.text(profile.partitionKeyPath()).orElse("unknown")),
                    operation);
        };
    }

    // Maps a key onto one of a fixed set of lock objects, so equal keys share a lock.
    private Object stripe(Object key) {
        var hash = key == null ? 0 : key.hashCode();
        // floorMod keeps the index non-negative for negative hashes, so -3 maps to 253.
        return stripes[Math.floorMod(hash, stripes.length)];
    }

    private <T> T locked(Object lock, Callable<T> operation) throws Exception {
        // The lock is released when the operation throws, and its exception passes on to the
        // caller.
        synchronized (lock) {
            return operation.call();
        }
    }
}
