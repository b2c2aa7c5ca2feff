/*
 * Runs a UDP endpoint: start binds a blocking datagram channel and starts a daemon platform thread
 * that receives datagrams into one reusable direct buffer. Each datagram is copied, counted and
 * given an in-flight slot, then processed on its own virtual thread, which decodes it, runs it
 * through the order coordinator and the exchange handler, and sends the encoded responses back to
 * the sender's address. The shared state reference gates the receive loop, and close sets STOPPING
 * before closing the channel so the resulting exception is not counted. Counters and the semaphore
 * feed the health snapshot.
 */
package com.solletor.protocol.connector;

import com.solletor.protocol.api.codec.ProtocolCodec;
import com.solletor.protocol.api.codec.ProtocolConnectionContext;
import com.solletor.protocol.api.exchange.ProtocolExchangeResult;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolResponse;
import com.solletor.protocol.api.execution.ProtocolBackpressure;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.plugin.ProtocolInstanceDefinition;
import com.solletor.protocol.api.plugin.ProtocolInstanceHealth;
import com.solletor.protocol.api.plugin.ProtocolInstanceState;
import com.solletor.protocol.api.plugin.ProtocolPluginContext;
import com.solletor.protocol.api.plugin.ProtocolPluginInstance;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UdpProtocolPluginInstance implements ProtocolPluginInstance {
    private static final Logger log = LoggerFactory.getLogger(UdpProtocolPluginInstance.class);

    private final ProtocolInstanceDefinition definition;
    private final ProtocolCodec codec;
    private final ProtocolExecutionProfile execution;
    private final ProtocolPluginContext context;
    /**
     * The receive loop takes one permit per datagram and process returns it in its finally, so
     * health can report maxInFlight minus the available permits.
     */
    private final Semaphore inFlight;
    private final ProtocolOrderCoordinator ordering = new ProtocolOrderCoordinator();
    private final AtomicReference<ProtocolInstanceState> state = new AtomicReference<>(ProtocolInstanceState.NEW);
    private final LongAdder received = new LongAdder();
    private final LongAdder completed = new LongAdder();
    private final LongAdder rejected = new LongAdder();
    private final LongAdder failed = new LongAdder();
    private volatile String message = "Not started";
    private volatile DatagramChannel channel;
    private volatile Thread receiveThread;

    UdpProtocolPluginInstance(ProtocolInstanceDefinition definition, ProtocolCodec codec,
            ProtocolExecutionProfile execution, ProtocolPluginContext context) {
        this.definition = definition;
        this.codec = codec;
        this.execution = execution;
        this.context = context;
        this.inFlight = new Semaphore(execution.maxInFlight());
    }

    @Override
    public String id() { return definition.id(); }

    @Override
    public void start() throws Exception {
        // Only NEW can move to STARTING, so repeated start calls do nothing.
        if (!state.compareAndSet(ProtocolInstanceState.NEW, ProtocolInstanceState.STARTING)) return;
        String host = ProtocolConnectorHostFactory.stringSetting(definition, "host", "0.0.0.0");
        // The -1 default makes a missing port fail the range check; port 0 lets the OS choose a
        // free port.
        int port = ProtocolConnectorHostFactory.intSetting(definition, "port", -1);
        if (port < 0 || port > 65_535) throw new IllegalArgumentException("UDP port is required");
        channel = DatagramChannel.open();
        channel.configureBlocking(true);
        channel.bind(new InetSocketAddress(host, port));
        // RUNNING is set before the receive thread starts, since receiveLoop exits at once under
        // any other state.
        state.set(ProtocolInstanceState.RUNNING);
        message = "Listening on " + channel.getLocalAddress();
        receiveThread = Thread.ofPlatform().daemon().name("fstub-udp-" + id()).start(this::receiveLoop);
    }

    private void receiveLoop() {
        // The default 65,507 is the largest UDP payload over IPv4 (65,535 minus the 20-byte IP
        // header and 8-byte UDP header); a datagram longer than the buffer is truncated by
        // receive.
        int maxDatagram = Math.clamp(ProtocolConnectorHostFactory.intSetting(
                definition, "max-datagram-bytes", 65_507), 512, 65_507);
        ByteBuffer input = ByteBuffer.allocateDirect(maxDatagram);
        while (state.get() == ProtocolInstanceState.RUNNING) {
            try {
                input.clear();
                // In blocking mode receive waits for the next datagram and returns its sender, to
                // which responses are later sent.
                SocketAddress remote = channel.receive(input);
                input.flip();
                // Copy the datagram so the receive buffer can be reused immediately.
                ByteBuffer frame = ByteBuffer.allocate(input.remaining());
                frame.put(input).flip();
                received.increment();
                // Under REJECT a full semaphore drops the datagram; otherwise this thread blocks
                // and reads nothing more until a slot frees, and an interrupt lands in the catch
                // below as a failure.
                if (!acquireSlot()) { rejected.increment(); continue; }
                // Every datagram gets its own virtual thread; any ordering between datagrams is
                // left to the order coordinator.
                Thread.startVirtualThread(() -> process(remote, frame));
            } catch (Exception ex) {
                if (state.get() == ProtocolInstanceState.RUNNING) {
                    failed.increment();
                    message = ex.getMessage();
                    log.warn("UDP protocol endpoint {} receive failed", id(), ex);
                }
            }
        }
    }

    private boolean acquireSlot() throws InterruptedException {
        if (execution.backpressure() == ProtocolBackpressure.REJECT) return inFlight.tryAcquire();
        inFlight.acquire();
        return true;
    }

    private void process(SocketAddress remote, ByteBuffer frame) {
        try {
            ProtocolConnectionContext connection = new ProtocolConnectionContext(
                    id(), channel.getLocalAddress(), remote);
            ProtocolMessageView decoded = new EndpointMessageView(id(), codec.decode(frame, connection));
            // The callback waits for the exchange result on this thread; delays sleep only this
            // datagram's thread, and no lock is needed because each send is a separate datagram.
            ordering.call(execution, decoded, connection, () -> {
                ProtocolExchangeResult result = context.exchanges().handle(decoded).toCompletableFuture().join();
                if (result.responses().isEmpty()) {
                    send(remote, codec.encode(result, connection));
                } else {
                    for (ProtocolResponse response : result.responses()) {
                        if (response.delayMs() > 0) Thread.sleep(response.delayMs());
                        ByteBuffer encoded = codec.encode(result.forResponse(response), connection);
                        Long payloadSize = encoded == null
                                ? null : codec.encodedPayloadSize(encoded.asReadOnlyBuffer());
                        // A response is marked sent only after its datagram is handed to the
                        // channel; a null encoding sends nothing.
                        if (send(remote, encoded)) {
                            if (payloadSize == null) response.markSent();
                            else response.markSent(payloadSize);
                        }
                    }
                }
                return null;
            });
            completed.increment();
        } catch (Exception ex) {
            failed.increment();
            // A failure skips any responses not yet sent for this datagram and is logged only at
            // debug level.
            log.debug("UDP protocol exchange failed on endpoint {}", id(), ex);
        } finally {
            // Released on every path, matching the permit taken in receiveLoop before this thread
            // started.
            inFlight.release();
        }
    }

    private boolean send(SocketAddress remote, ByteBuffer output) throws IOException {
        if (output == null) return false;
        channel.send(output, remote);
        return true;
    }

    @Override
    public ProtocolInstanceHealth health() {
        return new ProtocolInstanceHealth(state.get(), message, Instant.now(), Map.of(
                "received", received.sum(),
                "completed", completed.sum(),
                "inFlight", execution.maxInFlight() - inFlight.availablePermits(),
                "rejected", rejected.sum(),
                "failed", failed.sum(),
                "localAddress", localAddress()));
    }

    private String localAddress() {
        try {
            return channel == null ? "" : String.valueOf(channel.getLocalAddress());
        } catch (IOException ex) {
            return "unavailable";
        }
    }

    @Override
    public void close() throws Exception {
        state.set(ProtocolInstanceState.STOPPING);
        // Closing the channel makes the blocked receive throw, which the loop ignores because the
        // state is no longer RUNNING.
        if (channel != null) channel.close();
        // The socket is released only once the blocked receive returns; wait so the port can be bound again.
        if (receiveThread != null) receiveThread.join(5000);
        // Processing threads are not awaited; a send after the close throws and is counted as
        // failed.
        state.set(ProtocolInstanceState.STOPPED);
        message = "Stopped";
    }
}
