/*
 * Runs a TCP endpoint: start binds a blocking server socket and starts a daemon platform thread
 * that accepts connections, handing each one to its own virtual thread. Each connection thread
 * reads into a direct buffer, feeds the bytes to the codec's stream decoder and dispatches every
 * decoded frame under an in-flight semaphore, either on a new virtual thread or inline, depending
 * on the ordering mode. A frame is decoded, passed through the order coordinator to the exchange
 * handler, and the encoded responses are written back on the same socket. The shared state
 * reference gates every loop, and close sets STOPPING before closing sockets so the loops end
 * without counting failures.
 */
package com.solletor.protocol.connector;

import com.solletor.protocol.api.codec.ProtocolCodec;
import com.solletor.protocol.api.codec.ProtocolConnectionContext;
import com.solletor.protocol.api.codec.ProtocolFrameDecoder;
import com.solletor.protocol.api.exchange.ProtocolExchangeResult;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolResponse;
import com.solletor.protocol.api.execution.ProtocolBackpressure;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.execution.ProtocolOrdering;
import com.solletor.protocol.api.plugin.ProtocolInstanceDefinition;
import com.solletor.protocol.api.plugin.ProtocolInstanceHealth;
import com.solletor.protocol.api.plugin.ProtocolInstanceState;
import com.solletor.protocol.api.plugin.ProtocolPluginContext;
import com.solletor.protocol.api.plugin.ProtocolPluginInstance;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TcpProtocolPluginInstance implements ProtocolPluginInstance {
    private static final Logger log = LoggerFactory.getLogger(TcpProtocolPluginInstance.class);

    private final ProtocolInstanceDefinition definition;
    private final ProtocolCodec codec;
    private final ProtocolExecutionProfile execution;
    private final ProtocolPluginContext context;
    /**
     * Permits equal maxInFlight; a frame takes one before dispatch and returns it when processing
     * ends, so health reports maxInFlight minus the available permits as the current load.
     */
    private final Semaphore inFlight;
    private final ProtocolOrderCoordinator ordering = new ProtocolOrderCoordinator();
    /**
     * Only NEW can move to STARTING, so a second start call returns without binding again; the
     * accept and read loops run only while this is RUNNING.
     */
    private final AtomicReference<ProtocolInstanceState> state = new AtomicReference<>(ProtocolInstanceState.NEW);
    /**
     * Concurrent set because the accept thread adds sockets while connection threads remove them;
     * close uses it to shut down open clients and health reports its size.
     */
    private final Set<SocketChannel> connections = ConcurrentHashMap.newKeySet();
    private final LongAdder accepted = new LongAdder();
    private final LongAdder completed = new LongAdder();
    private final LongAdder failed = new LongAdder();
    private final LongAdder rejected = new LongAdder();
    private volatile String message = "Not started";
    private volatile ServerSocketChannel server;
    private volatile Thread acceptThread;

    TcpProtocolPluginInstance(ProtocolInstanceDefinition definition, ProtocolCodec codec,
            ProtocolExecutionProfile execution, ProtocolPluginContext context) {
        this.definition = definition;
        this.codec = codec;
        this.execution = execution;
        this.context = context;
        this.inFlight = new Semaphore(execution.maxInFlight());
    }

    @Override
    public String id() {
        return definition.id();
    }

    @Override
    public void start() throws Exception {
        if (!state.compareAndSet(ProtocolInstanceState.NEW, ProtocolInstanceState.STARTING)) return;
        String host = ProtocolConnectorHostFactory.stringSetting(definition, "host", "0.0.0.0");
        // The -1 default makes a missing port fail the range check below; port 0 passes and lets
        // the OS pick a free port, which then appears in the message.
        int port = ProtocolConnectorHostFactory.intSetting(definition, "port", -1);
        if (port < 0 || port > 65_535) throw new IllegalArgumentException("TCP port is required");
        server = ServerSocketChannel.open();
        server.configureBlocking(true);
        server.bind(new InetSocketAddress(host, port));
        // RUNNING must be set before the accept thread starts, because acceptLoop exits at once
        // while the state is anything else.
        state.set(ProtocolInstanceState.RUNNING);
        message = "Listening on " + server.getLocalAddress();
        acceptThread = Thread.ofPlatform().daemon().name("fstub-tcp-" + id()).start(this::acceptLoop);
    }

    private void acceptLoop() {
        while (state.get() == ProtocolInstanceState.RUNNING) {
            try {
                SocketChannel connection = server.accept();
                connection.configureBlocking(true);
                connections.add(connection);
                accepted.increment();
                Thread.startVirtualThread(() -> serve(connection));
            } catch (Exception ex) {
                // After close sets STOPPING and closes the server, the blocked accept throws; that
                // exception is expected and is neither counted nor logged, and the loop condition
                // then ends the thread.
                if (state.get() == ProtocolInstanceState.RUNNING) {
                    failed.increment();
                    message = ex.getMessage();
                    log.warn("TCP protocol endpoint {} accept failed", id(), ex);
                }
            }
        }
    }

    private void serve(SocketChannel connection) {
        // The read-buffer-bytes setting defaults to 64 KiB and is clamped to 1 KiB through 16 MiB;
        // for example, 100 becomes 1024 and 32 MiB becomes 16 MiB.
        int bufferBytes = Math.clamp(ProtocolConnectorHostFactory.intSetting(
                definition, "read-buffer-bytes", 64 * 1024), 1024, 16 * 1024 * 1024);
        ByteBuffer input = ByteBuffer.allocateDirect(bufferBytes);
        // The phaser starts with one party for this connection thread, and each dispatched frame
        // registers another, so the arriveAndAwaitAdvance in finally waits for every frame still
        // running.
        Phaser pending = new Phaser(1);
        try {
            ProtocolConnectionContext connectionContext = new ProtocolConnectionContext(
                    id(), connection.getLocalAddress(), connection.getRemoteAddress());
            ProtocolFrameDecoder decoder = codec.newStreamDecoder();
            // A read of -1 means end of stream and ends the loop; only on that clean end is
            // decoder.end called with the same dispatch callback.
            while (state.get() == ProtocolInstanceState.RUNNING && connection.read(input) >= 0) {
                if (input.position() == 0) continue;
                input.flip();
                decoder.feed(input, frame -> dispatchFrame(connection, connectionContext, frame, pending));
                // Clearing discards any bytes the decoder did not consume, so a decoder must copy
                // any partial frame it keeps between reads.
                input.clear();
            }
            decoder.end(frame -> dispatchFrame(connection, connectionContext, frame, pending));
        } catch (Exception ex) {
            // ProtocolFrameException carries failures already counted in processFrame; in inline
            // ordering mode such an exception travels through feed and ends this connection.
            if (!(ex instanceof ProtocolFrameException)) failed.increment();
            log.debug("TCP protocol connection closed with an error on endpoint {}", id(), ex);
        } finally {
            // Wait until all frames dispatched from this connection have been processed.
            pending.arriveAndAwaitAdvance();
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            connections.remove(connection);
        }
    }

    private void dispatchFrame(SocketChannel connection, ProtocolConnectionContext connectionContext,
                               ByteBuffer frame, Phaser pending) {
        // Under REJECT a full semaphore drops the frame and counts it; otherwise the connection
        // thread blocks here, which also stops reading from this socket until a slot frees.
        if (!acquireSlot()) {
            rejected.increment();
            return;
        }
        // Registering before the operation can start guarantees that its arriveAndDeregister has a
        // matching party.
        pending.register();
        Runnable operation = () -> {
            try {
                processFrame(connection, connectionContext, frame);
            } finally {
                inFlight.release();
                pending.arriveAndDeregister();
            }
        };
        // With NONE each frame runs on its own virtual thread; any other mode runs it inline, so
        // frames from one connection are processed one after another.
        if (execution.ordering() == ProtocolOrdering.NONE) {
            try {
                Thread.startVirtualThread(operation);
            } catch (RuntimeException ex) {
                // If the thread cannot start, the operation's finally never runs, so the slot and
                // the phaser party are returned here.
                inFlight.release();
                pending.arriveAndDeregister();
                throw ex;
            }
        } else {
            operation.run();
        }
    }

    private boolean acquireSlot() {
        if (execution.backpressure() == ProtocolBackpressure.REJECT) return inFlight.tryAcquire();
        try {
            inFlight.acquire();
            return true;
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the frame is reported as rejected rather than
            // processed.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void processFrame(SocketChannel connection, ProtocolConnectionContext connectionContext,
                              ByteBuffer frame) {
        try {
            ProtocolMessageView decoded = new EndpointMessageView(id(), codec.decode(frame, connectionContext));
            ordering.call(execution, decoded, connectionContext, () -> {
                // The callback waits on this thread for the exchange handler's result before
                // anything is encoded.
                ProtocolExchangeResult result = context.exchanges().handle(decoded).toCompletableFuture().join();
                // Locking on the channel keeps responses from concurrent frames from interleaving
                // on the socket; response delays sleep while holding this lock, so they also hold
                // back other frames' writes on the same connection.
                synchronized (connection) {
                    // An empty response list encodes the whole result once; otherwise each
                    // response is encoded and written separately, in list order.
                    if (result.responses().isEmpty()) {
                        write(connection, codec.encode(result, connectionContext));
                    } else {
                        for (ProtocolResponse response : result.responses()) {
                            if (response.delayMs() > 0) Thread.sleep(response.delayMs());
                            ByteBuffer encoded = codec.encode(result.forResponse(response), connectionContext);
                            // The size is measured on a read-only view so the position of the
                            // buffer about to be written is untouched.
                            Long payloadSize = encoded == null
                                    ? null : codec.encodedPayloadSize(encoded.asReadOnlyBuffer());
                            // A response is marked sent only after its bytes are written; a null
                            // encoding writes nothing and leaves it unmarked.
                            if (write(connection, encoded)) {
                                if (payloadSize == null) response.markSent();
                                else response.markSent(payloadSize);
                            }
                        }
                    }
                }
                return null;
            });
            completed.increment();
        } catch (Exception ex) {
            failed.increment();
            // Wrapping marks the failure as already counted, so serve does not count it a second
            // time.
            throw new ProtocolFrameException(ex);
        }
    }

    private boolean write(SocketChannel connection, ByteBuffer output) throws IOException {
        if (output == null) return false;
        while (output.hasRemaining()) connection.write(output);
        return true;
    }

    @Override
    public ProtocolInstanceHealth health() {
        return new ProtocolInstanceHealth(state.get(), message, Instant.now(), Map.of(
                "connections", connections.size(),
                "localAddress", localAddress(),
                "accepted", accepted.sum(),
                "completed", completed.sum(),
                "inFlight", execution.maxInFlight() - inFlight.availablePermits(),
                "rejected", rejected.sum(),
                "failed", failed.sum()));
    }

    private String localAddress() {
        try {
            // Empty before start; once the server channel is closed, getLocalAddress throws and
            // "unavailable" is reported.
            return server == null ? "" : String.valueOf(server.getLocalAddress());
        } catch (IOException ex) {
            return "unavailable";
        }
    }

    @Override
    public void close() throws Exception {
        // STOPPING is set first so the exceptions caused by closing sockets are treated as
        // shutdown by the accept and read loops.
        state.set(ProtocolInstanceState.STOPPING);
        if (server != null) server.close();
        // The socket is released only once the blocked accept returns; wait so the port can be bound again.
        if (acceptThread != null) acceptThread.join(5000);
        // Closing each client socket makes its blocked read fail, so its serve thread leaves the
        // loop and runs its own cleanup.
        for (SocketChannel connection : connections) try { connection.close(); } catch (Exception ignored) {}
        connections.clear();
        state.set(ProtocolInstanceState.STOPPED);
        message = "Stopped";
    }

    /**
     * Marker type that lets serve tell frame-processing failures, already counted, from read or
     * decode failures.
     */
    private static final class ProtocolFrameException extends RuntimeException {
        private ProtocolFrameException(Throwable cause) { super(cause); }
    }
}
