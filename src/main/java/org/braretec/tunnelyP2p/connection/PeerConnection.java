/*
 * Turns an already-authenticated socket to one peer into a framed, encrypted message channel. Each
 * outgoing message is written as a 4-byte big-endian length followed by its serialized bytes. A
 * background receive loop reads the same framing, deserializes each frame and passes it to the
 * message handler on a single-threaded executor, so handlers run in arrival order. Stream payloads
 * are encrypted with the session's ChaCha20-Poly1305 key, under a nonce built from a
 * per-connection counter and the session ID. A scheduler sends a keepalive every 10 seconds, and
 * isAlive treats the peer as gone after 30 seconds without inbound frames.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.protocol.KeepaliveMessage;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;

public class PeerConnection implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final SessionKeys sessionKeys;
    private final UUID sessionId;
    private final UUID peerUUID;
    private final String peerName;
    /**
     * Numbers outgoing stream-data frames from 0 for all connection IDs together; getAndIncrement
     * gives each send its own value even when several forwarder threads send at once.
     */
    private final AtomicInteger sequenceCounter = new AtomicInteger(0);
    /**
     * Set to false once, in close; the receive loop, the keepalive task and the error reporting
     * all check it.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * One thread keeps handler calls in frame order and keeps slow handlers off the thread that
     * reads the socket.
     */
    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();
    private final AtomicLong nonceCounter = new AtomicLong(0);

    private Consumer<ProtocolMessage> messageHandler;
    private Consumer<Exception> errorHandler;

    /**
     * Updated by both sendMessage and receiveLoop, so it reflects traffic in either direction.
     */
    private volatile long lastActivityTime = System.currentTimeMillis();
    /** Only what arrives from the peer shows it is alive; our own keepalives do not. */
    private volatile long lastReceivedTime = lastActivityTime;
    /**
     * Both counters include the 4-byte length prefix of every frame.
     */
    private volatile long bytesSent = 0;
    private volatile long bytesReceived = 0;

    public PeerConnection(Socket socket, SessionKeys sessionKeys, UUID sessionId,
                          UUID peerUUID, String peerName) throws IOException {
        this.socket = socket;
        try {
            // Disables Nagle's algorithm so small frames go out at once; a failure here is ignored
            // because it only affects latency.
            this.socket.setTcpNoDelay(true);
        } catch (Exception ignored) {}

        // Output is buffered, so nothing reaches the peer until the flush in sendMessage.
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        this.sessionKeys = sessionKeys;
        this.sessionId = sessionId;
        this.peerUUID = peerUUID;
        this.peerName = peerName;

        // First keepalive after 10 seconds, then every 10; with the 30-second limit in isAlive,
        // three intervals may pass before the peer counts as dead.
        scheduler.scheduleAtFixedRate(this::sendKeepalive, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Each call submits another receive loop reading the same stream, so set the handler once per
     * connection.
     */
    public void setMessageHandler(Consumer<ProtocolMessage> handler) {
        this.messageHandler = handler;
        // Receiving starts once there is a handler, so a message that arrives right after the
        // handshake is not dropped.
        executor.submit(this::receiveLoop);
    }

    public void setErrorHandler(Consumer<Exception> handler) {
        this.errorHandler = handler;
    }

    /**
     * The nonce and sequence number travel inside the message so the receiver can decrypt; no
     * associated data is bound to the ciphertext.
     */
    public void sendStreamData(int connectionId, byte[] data) throws IOException, GeneralSecurityException {
        byte[] nonce = generateMonotonicNonce();

        byte[] encrypted = CryptoManager.encryptChaCha20Poly1305(
                sessionKeys.getRawEncryptionKey(), nonce, data, null
        );

        int seqNum = sequenceCounter.getAndIncrement();

        StreamDataMessage msg = new StreamDataMessage(connectionId, seqNum, encrypted, nonce);
        sendMessage(msg);
    }

    /**
     * Bytes 0-7 hold the counter big-endian and bytes 8-11 a hash of the session ID; for counter
     * 258 (0x0102) the loop sets nonce[7]=0x02 and nonce[6]=0x01, leaving bytes 0-5 zero.
     */
    private byte[] generateMonotonicNonce() {
        byte[] nonce = new byte[12];

        long counter = nonceCounter.getAndIncrement();

        for (int i = 0; i < 8; i++) {
            nonce[7 - i] = (byte) (counter >> (i * 8));
        }

        byte[] sessionIdBytes = sessionId.toString().getBytes();
        // The UUID string is plain ASCII, so the default charset yields the same bytes, and the
        // four trailing nonce bytes stay fixed for the connection.
        int hash = Arrays.hashCode(sessionIdBytes);
        nonce[8] = (byte) (hash >> 24);
        nonce[9] = (byte) (hash >> 16);
        nonce[10] = (byte) (hash >> 8);
        nonce[11] = (byte) hash;

        return nonce;
    }

    /**
     * Synchronized because the keepalive thread, forwarder threads and handler threads can all
     * send; without the lock, length prefixes and bodies of different frames could interleave on
     * the stream.
     */
    public synchronized void sendMessage(ProtocolMessage message) throws IOException {
        byte[] serialized = message.serialize();
        output.writeInt(serialized.length);
        output.write(serialized);
        output.flush();
        bytesSent += serialized.length + 4;
        lastActivityTime = System.currentTimeMillis();
    }

    private void receiveLoop() {
        try {
            while (running.get() && !socket.isClosed()) {
                int length = input.readInt();
                // A length of zero or less, or above 1,000,000 bytes, is treated as a corrupt
                // stream and ends the connection through the catch and finally.
                if (length <= 0 || length > 1_000_000) {
                    throw new IOException("Invalid message length: " + length);
                }

                byte[] data = new byte[length];
                input.readFully(data);
                bytesReceived += length + 4;
                lastActivityTime = System.currentTimeMillis();
                lastReceivedTime = lastActivityTime;

                ProtocolMessage message = ProtocolMessage.deserialize(data);

                if (messageHandler != null) {
                    messageExecutor.submit(() -> messageHandler.accept(message));
                }
            }
        } catch (Exception e) {
            // Once close has run, running is false, so the exception raised by the closed socket
            // is not reported as an error.
            if (running.get() && errorHandler != null) {
                errorHandler.accept(e);
            }
        } finally {
            close();
        }
    }

    private void sendKeepalive() {
        try {
            if (running.get() && !socket.isClosed()) {
                sendMessage(new KeepaliveMessage(System.currentTimeMillis()));
            }
        } catch (IOException e) {
            if (errorHandler != null) {
                errorHandler.accept(e);
            }
        }
    }

    /**
     * Example: a frame last received 31,000 ms ago gives false; our own keepalives do not reset
     * this clock.
     */
    public boolean isAlive() {
        long timeSinceActivity = System.currentTimeMillis() - lastReceivedTime;
        return timeSinceActivity < 30_000;
    }

    public UUID getPeerUUID() { return peerUUID; }
    public String getPeerName() { return peerName; }
    public long getBytesSent() { return bytesSent; }
    public long getBytesReceived() { return bytesReceived; }
    /**
     * Milliseconds since the last frame was sent or received.
     */
    public long getLatency() { return System.currentTimeMillis() - lastActivityTime; }
    public SessionKeys getSessionKeys() { return sessionKeys; }

    @Override
    public void close() {
        if (running.compareAndSet(true, false)) {
            try {
                scheduler.shutdown();
                executor.shutdown();
                messageExecutor.shutdown();
                // The shutdowns do not interrupt running tasks; closing the socket is what makes
                // the blocked readInt throw and end the receive loop.
                socket.close();
                sessionKeys.clear();
            } catch (IOException ignored) {}
        }
    }
}
