/*
 * Hosts a tunnel. On construction it creates a random session ID and key pair, tries a UPnP port
 * mapping and records the public and local IPv4 and IPv6 addresses that go into the connection
 * token. start binds a listening socket and accepts peers in the background. Each new socket must
 * send a handshake whose session ID and token hash match, then answer a challenge by returning the
 * host's random nonce encrypted with keys derived through ECDH; it then becomes a PeerConnection
 * stored under the peer's UUID. Decrypted stream data is written to a local game server through
 * one forwarder per peer and connection ID, and the server's replies go back encrypted over the
 * same PeerConnection; close tears all of this down along with the port mapping and host key.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.KeyPairHolder;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.braretec.tunnelyP2p.protocol.AuthChallengeMessage;
import org.braretec.tunnelyP2p.protocol.AuthResponseMessage;
import org.braretec.tunnelyP2p.protocol.ErrorMessage;
import org.braretec.tunnelyP2p.protocol.HandshakeMessage;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamAckMessage;
import org.braretec.tunnelyP2p.protocol.StreamCloseMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.token.TokenCodec;
import org.braretec.tunnelyP2p.util.Log;

public class TunnelServer implements AutoCloseable {
    private final int bindPort;
    private final String minecraftServerHost;
    private final int minecraftServerPort;
    /**
     * Compared with the number of authenticated peers when a socket is accepted.
     */
    private final int maxPeers;

    private final KeyPairHolder hostKeyPair;
    private final UUID sessionId;
    /**
     * Copied into the token next to its creation time in seconds.
     */
    private final long ttlSeconds;

    // NAT info for this host
    private final String publicIP;
    /**
     * External port reported by the UPnP mapping; a value above zero marks success.
     */
    private final int mappedPort;
    private final String localIP;

    // IPv6 NAT info
    private final String publicIPv6;
    private final String localIPv6;

    private final boolean upnpSuccess;

    // Cached token (generated lazily on first request)
    private volatile ConnectionToken cachedToken;

    private ServerSocket serverSocket;
    /**
     * Keyed by the UUID the peer sent in its auth response.
     */
    private final Map<UUID, PeerConnection> connectedPeers = new ConcurrentHashMap<>();
    /**
     * For each peer, connection ID to forwarder; the inner map is created on the first stream data
     * from that peer.
     */
    private final Map<PeerConnection, Map<Integer, MinecraftForwarder>> forwarders = new ConcurrentHashMap<>();

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final NATTraversal natTraversal = new NATTraversal();
    private Thread shutdownHook; // Track shutdown hook for cleanup

    private int nextConnectionId = 1;

    public TunnelServer(
            int bindPort,
            String minecraftServerHost,
            int minecraftServerPort,
            int maxPeers,
            long ttlSeconds
    ) throws GeneralSecurityException, UnknownHostException {
        this.bindPort = bindPort;
        this.minecraftServerHost = minecraftServerHost;
        this.minecraftServerPort = minecraftServerPort;
        this.maxPeers = maxPeers;
        this.ttlSeconds = ttlSeconds;

        // A fresh ID for each instance, so handshakes made from a token of another server instance
        // fail the session check.
        this.sessionId = UUID.randomUUID();
        this.hostKeyPair = CryptoManager.generateKeyPair();

        // Perform UPnP and NAT detection
        // Token generation is lazy - only generated when it is requested
        Log.d("[TunnelServer] Attempting UPnP port mapping...");

        // Try UPnP first (external port 0)
        this.mappedPort = natTraversal.openPortUPnP(bindPort, 0, "TunnelyP2P Tunnel");
        // Any non-positive result counts as a failed mapping; the token then advertises bindPort
        // as the public port.
        this.upnpSuccess = (this.mappedPort > 0);

        // Get IPv4 addresses
        this.publicIP = NATTraversal.getPublicIP();
        if (this.publicIP != null) {
            Log.d("[TunnelServer] Detected public IPv4: " + this.publicIP);
        }
        this.localIP = NATTraversal.getLocalIP();
        Log.d("[TunnelServer] Local IPv4: " + this.localIP);

        // Detect IPv6 addresses
        this.localIPv6 = NATTraversal.getLocalIPv6();
        if (this.localIPv6 != null) {
            Log.d("[TunnelServer] Detected local IPv6: " + this.localIPv6);
        }

        this.publicIPv6 = NATTraversal.getPublicIPv6();
        if (this.publicIPv6 != null) {
            Log.d("[TunnelServer] Detected public IPv6: " + this.publicIPv6 + " (NAT bypass available!)");
        }

        // Token will be generated lazily when first requested
        this.cachedToken = null;
    }
    
    /**
     * compareAndSet makes a second call while running do nothing.
     */
    public void start() throws IOException {
        if (running.compareAndSet(false, true)) {
            serverSocket = new ServerSocket(bindPort);

            executor.submit(this::acceptLoop);

            // Install shutdown hook to cleanup resources safely
            shutdownHook = new Thread(() -> {
                Log.d("[TunnelServer] Shutdown hook triggered - cleaning up resources");
                try {
                    natTraversal.closePort();
                } catch (Exception e) {
                    Log.e("[TunnelServer] Error during shutdown hook cleanup: " + e.getMessage());
                }
            });
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    /**
     * Encodes the token on every call. Unless the config asks to include local addresses or debug
     * is on, local IPv4 and IPv6 addresses and ports are replaced by null. Any Throwable from
     * reading the config falls back to the full token.
     */
    public String getConnectionToken() {
        ConnectionToken token = getOrCreateToken();

        // Apply config-based privacy filtering
        try {
            TunnelConfig config = TunnelConfig.getInstance();

            // If includeLocalIPInToken is false and not in debug mode, filter out private addresses
            if (!config.includeLocalIPInToken && !config.debug) {
                // Create a filtered token without private IPs
                ConnectionToken.NATInfo filteredNatInfo = new ConnectionToken.NATInfo(
                        token.getNatInfo().getPublicIP(),
                        token.getNatInfo().getPublicPort(),
                        null, // local IP
                        null, // local port
                        token.getNatInfo().getPublicIPv6(),
                        token.getNatInfo().getPublicPortv6(),
                        null, // local IPv6
                        null, // local port v6
                        token.getNatInfo().isUpnpSuccess(),
                        token.getNatInfo().getUdpPorts()
                );

                // Same session ID, key, timestamp, TTL and signature as the cached token; only the
                // NAT info differs.
                ConnectionToken filteredToken = new ConnectionToken(
                        token.getSessionId(),
                        token.getHostPublicKey(),
                        filteredNatInfo,
                        token.getTimestamp(),
                        token.getTtlSeconds(),
                        token.getHostPlayerUUID(),
                        token.getHostPlayerName(),
                        token.getSignature()
                );

                return TokenCodec.encode(filteredToken);
            }
        } catch (Throwable e) {
            // Config not available - use full token
            Log.d("[TunnelServer] Privacy filtering unavailable, using full token: " + e.getMessage());
        }

        return TokenCodec.encode(token);
    }

    /**
     * The token is built once, on first request, so its timestamp, and the start of its TTL, is
     * that moment rather than server start. The first null check avoids taking the lock after
     * creation; the second stops two racing callers from both building one.
     */
    private ConnectionToken getOrCreateToken() {
        if (cachedToken == null) {
            synchronized (this) {
                if (cachedToken == null) {
                    // Build NAT info for token with both IPv4 and IPv6
                    ConnectionToken.NATInfo natInfo = new ConnectionToken.NATInfo(
                            publicIP,
                            upnpSuccess ? mappedPort : bindPort,
                            localIP,
                            bindPort,
                            publicIPv6,
                            bindPort,
                            localIPv6,
                            bindPort,
                            upnpSuccess,
                            new ArrayList<>()
                    );

                    // Create token
                    cachedToken = new ConnectionToken(
                            sessionId,
                            hostKeyPair.getPublicKeyBytes(),
                            natInfo,
                            System.currentTimeMillis() / 1000,
                            ttlSeconds,
                            UUID.randomUUID(), // Placeholder
                            "HostPlayer",      // Placeholder
                            null               // No signature
                    );
                    
                    Log.d("[TunnelServer] Token generated lazily");
                    if (publicIPv6 != null) {
                        Log.d("[TunnelServer] Token includes IPv6 - NAT traversal not needed!");
                    }
                }
            }
        }
        return cachedToken;
    }
    
    /**
     * accept blocks; close shuts the server socket, which makes accept throw, and since running is
     * already false the exception is not printed.
     */
    private void acceptLoop() {
        try {
            while (running.get() && !serverSocket.isClosed()) {
                Socket clientSocket = serverSocket.accept();
                
                // Sockets still in their handshake are not counted in this check.
                if (connectedPeers.size() >= maxPeers) {
                    // Max peers reached, reject connection
                    clientSocket.close();
                    continue;
                }
                
                // Handle in background (don't tie up the server thread)
                executor.submit(() -> handleNewConnection(clientSocket));
            }
        } catch (IOException e) {
            if (running.get()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Each failed step closes the socket and returns; on success the socket belongs to the new
     * PeerConnection. The streams here are unbuffered and frames are read with readFully, so no
     * bytes are read ahead and lost when PeerConnection wraps the socket with its own buffered
     * streams.
     */
    private void handleNewConnection(Socket socket) {
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            
            // Read handshake
            byte[] data;
            try {
                int length = input.readInt();
                // Same frame size limit as the PeerConnection receive loop.
                if (length <= 0 || length > 1_000_000) {
                    socket.close();
                    return;
                }
                data = new byte[length];
                input.readFully(data);
            } catch (EOFException eof) {
                // Client disconnected before sending handshake
                socket.close();
                return;
            }
            
            ProtocolMessage msg = ProtocolMessage.deserialize(data);
            // The first frame must be a handshake; anything else is closed without an error reply.
            if (!(msg instanceof HandshakeMessage handshake)) {
                socket.close();
                return;
            }
            
            // Verify session ID matches
            if (!handshake.getSessionId().equals(sessionId)) {
                sendError(output, 1, "Invalid session ID");
                socket.close();
                return;
            }
            
            // Verify token hash (the hash of the token that was shared with the peer, as handed out)
            String tokenStr = TokenCodec.encodeCanonical(TokenCodec.decode(getConnectionToken()));
            byte[] tokenHash = MessageDigest.getInstance("SHA-256").digest(tokenStr.getBytes());
            // MessageDigest.isEqual compares the whole array without leaving at the first
            // differing byte.
            if (!MessageDigest.isEqual(handshake.getTokenHash(), tokenHash)) {
                sendError(output, 2, "Invalid token");
                socket.close();
                return;
            }
            
            // Challenge-response authentication
            // 1. Generate random challenge
            byte[] nonce = CryptoManager.generateNonce();
            
            // 2. Compute session keys
            byte[] sharedSecret = CryptoManager.performECDH(
                hostKeyPair.getPrivateKey().getEncoded(),
                handshake.getClientPublicKey()
            );
            
            // The client must use the same info bytes to reach the same keys, or its response will
            // not decrypt here.
            byte[] info = "TunnelyP2P-Session".getBytes();
            SessionKeys sessionKeys = CryptoManager.deriveSessionKeys(sharedSecret, nonce, info);
            
            // 3. Send challenge
            AuthChallengeMessage challenge = new AuthChallengeMessage(nonce);
            // Sent with no encryption; it carries only the nonce.
            sendMessage(output, challenge);
            
            // 4. Read response
            try {
                int length = input.readInt();
                if (length <= 0 || length > 1_000_000) {
                    socket.close();
                    return;
                }
                data = new byte[length];
                input.readFully(data);
            } catch (EOFException eof) {
                socket.close();
                return;
            }
            
            msg = ProtocolMessage.deserialize(data);
            if (!(msg instanceof AuthResponseMessage authResponse)) {
                socket.close();
                return;
            }
            
            // 5. Verify response (decrypt with shared key and compare nonce)
            try {
                byte[] decryptedNonce = CryptoManager.decryptChaCha20Poly1305(
                    sessionKeys.getRawEncryptionKey(),
                    authResponse.getEncryptionNonce(),
                    authResponse.getSignedNonce(),
                    null
                );
                if (!MessageDigest.isEqual(decryptedNonce, nonce)) {
                    sendError(output, 4, "Auth failed: challenge mismatch");
                    socket.close();
                    // Waits a random 100 to 199 ms after the socket is already closed.
                    try { Thread.sleep(100 + new SecureRandom().nextInt(100)); } catch (InterruptedException ignored) {}
                    return;
                }
            } catch (GeneralSecurityException e) {
                sendError(output, 3, "Invalid authentication");
                socket.close();
                return;
            }
            
            // Authentication successful!
            UUID peerUUID = authResponse.getPlayerUUID();
            String peerName = authResponse.getPlayerName();
            
            // Create peer connection
            PeerConnection peerConn = new PeerConnection(socket, sessionKeys, sessionId, peerUUID, peerName);
            connectedPeers.put(peerUUID, peerConn);
            if (!running.get()) {
                // close() ran after the auth response was sent, so it may have missed this peer.
                removePeer(peerUUID);
                return;
            }
            
            // Set up message handler
            peerConn.setMessageHandler(message -> handlePeerMessage(peerConn, message));
            peerConn.setErrorHandler(error -> {
                Log.e("[TunnelServer] Peer connection error: " + error.getMessage(), error);
                // Removing the peer also closes its forwarders.
                removePeer(peerUUID);
            });
            
            Log.d("Peer connected: " + peerName + " (" + peerUUID + ")");
            
        } catch (Exception e) {
            e.printStackTrace();
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
    
    /**
     * Runs on the peer's single message thread, so frames of one peer are handled in order.
     * Message types other than stream data and stream close are ignored, and exceptions are
     * printed without dropping the peer.
     */
    private void handlePeerMessage(PeerConnection peer, ProtocolMessage message) {
        try {
            if (message instanceof StreamDataMessage dataMsg) {
                // Decrypt stream data
                byte[] decrypted = CryptoManager.decryptChaCha20Poly1305(
                    peer.getSessionKeys().getRawEncryptionKey(),
                    dataMsg.getNonce(),
                    dataMsg.getEncryptedPayload(),
                    null
                );
                
                // Route to Minecraft server
                MinecraftForwarder forwarder = forwarders
                    .computeIfAbsent(peer, p -> new ConcurrentHashMap<>())
                    .computeIfAbsent(
                        dataMsg.getConnectionId(),
                        id -> new MinecraftForwarder(id, peer, minecraftServerHost, minecraftServerPort)
                    );
                // Only queues the bytes; the forwarder's write thread delivers them.
                forwarder.sendToMinecraft(decrypted);
                
                // Send ACK
                peer.sendMessage(new StreamAckMessage(dataMsg.getConnectionId(), dataMsg.getSequenceNumber()));
                
            } else if (message instanceof StreamCloseMessage closeMsg) {
                // A close for an unknown peer or connection ID does nothing.
                Map<Integer, MinecraftForwarder> peerForwarders = forwarders.get(peer);
                MinecraftForwarder forwarder = peerForwarders != null
                        ? peerForwarders.remove(closeMsg.getConnectionId())
                        : null;
                if (forwarder != null) {
                    forwarder.close();
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Safe to call twice: the second call finds no entry and returns. Called from the error
     * handler and from the late-close check in handleNewConnection.
     */
    private void removePeer(UUID peerUUID) {
        PeerConnection peer = connectedPeers.remove(peerUUID);
        if (peer != null) {
            peer.close();
            // The peer's streams to the game server end with it.
            Map<Integer, MinecraftForwarder> peerForwarders = forwarders.remove(peer);
            if (peerForwarders != null) {
                peerForwarders.values().forEach(MinecraftForwarder::close);
            }
            Log.d("Peer disconnected: " + peer.getPeerName());
        }
    }
    
    /**
     * Same length-prefixed framing as PeerConnection.sendMessage, without its lock, since during
     * the handshake only this thread uses the socket.
     */
    private void sendMessage(DataOutputStream output, ProtocolMessage message) throws IOException {
        byte[] data = message.serialize();
        output.writeInt(data.length);
        output.write(data);
        output.flush();
    }
    
    /**
     * The code and text go to the client before the caller closes the socket.
     */
    private void sendError(DataOutputStream output, int code, String msg) throws IOException {
        sendMessage(output, new ErrorMessage(code, msg));
    }

    public NATTraversal getNatTraversal() {
        return natTraversal;
    }

    public Collection<PeerConnection> getConnectedPeers() {
        // A read-only live view; it changes as peers join and leave.
        return Collections.unmodifiableCollection(connectedPeers.values());
    }
    
    public boolean isRunning() {
        return running.get();
    }
    
    @Override
    public void close() {
        // compareAndSet makes repeated calls do nothing after the first.
        if (running.compareAndSet(true, false)) {
            try {
                // Remove shutdown hook if it exists
                if (shutdownHook != null) {
                    try {
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    } catch (IllegalStateException e) {
                        // Shutdown already in progress, ignore
                    }
                }

                if (serverSocket != null) {
                    // Unblocks accept in acceptLoop.
                    serverSocket.close();
                }

                // Closing each PeerConnection ends its receive loop; forwarders are closed after
                // the maps are emptied of peers.
                connectedPeers.values().forEach(PeerConnection::close);
                connectedPeers.clear();

                forwarders.values().forEach(m -> m.values().forEach(MinecraftForwarder::close));
                forwarders.clear();
                executor.shutdown();

                // Releases the UPnP mapping here, since the shutdown hook that would do so has
                // been removed.
                natTraversal.closePort();
                hostKeyPair.clear();
            } catch (IOException e) {
                Log.e("[TunnelServer] Error during close: " + e.getMessage());
            }
        }
    }
    
    /**
     * Relays one stream between a peer and the game server with two threads. One reads server
     * bytes and sends them encrypted to the peer; the other drains writeQueue into the server
     * socket, so the peer's message thread never blocks on a socket write.
     */
    private class MinecraftForwarder implements AutoCloseable {
        private final int connectionId;
        private final PeerConnection peer;
        private Socket minecraftSocket;
        private DataOutputStream minecraftOutput;
        private final ExecutorService forwardExecutor = Executors.newSingleThreadExecutor();
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
        private final BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
        
        /**
         * If the connection fails, the peer is told to close the stream and the forwarder closes
         * itself; it still stays in the forwarders map.
         */
        public MinecraftForwarder(int connectionId, PeerConnection peer, String host, int port) {
            this.connectionId = connectionId;
            this.peer = peer;
            
            try {
                Log.d("[Forwarder] Connecting to local Minecraft server at " + host + ":" + port + " (connId=" + connectionId + ")");
                this.minecraftSocket = new Socket(host, port);
                try { this.minecraftSocket.setTcpNoDelay(true); } catch (Exception ignored) {}
                this.minecraftOutput = new DataOutputStream(minecraftSocket.getOutputStream());
                
                Log.d("[Forwarder] Connected to local Minecraft server (connId=" + connectionId + ")");
                
                // Start forwarding threads
                forwardExecutor.submit(this::readFromMinecraft);
                writeExecutor.submit(this::writeToMinecraftLoop);
                
            } catch (IOException e) {
                Log.e("[Forwarder] Failed to connect to local Minecraft server: " + e.getMessage(), e);
                // The peer closes its end of the stream, so its client is not left waiting.
                try {
                    peer.sendMessage(new StreamCloseMessage(connectionId, "Minecraft server unavailable"));
                } catch (IOException ignored) {}
                close();
            }
        }
        
        public void sendToMinecraft(byte[] data) throws IOException {
            // The queue is unbounded, so offer always succeeds and never blocks.
            writeQueue.offer(data);
        }

        /**
         * Ends when shutdownNow interrupts the blocked take, or when a write to a closed socket
         * throws.
         */
        private void writeToMinecraftLoop() {
            try {
                while (!minecraftSocket.isClosed()) {
                    byte[] chunk = writeQueue.take();
                    if (minecraftOutput != null) {
                        minecraftOutput.write(chunk);
                        minecraftOutput.flush();
                    }
                }
            } catch (Exception ignored) {}
        }
        
        /**
         * Each read of up to 8192 bytes becomes one encrypted stream-data frame; copyOf trims the
         * buffer, so a read of 300 bytes sends exactly 300. On end-of-stream or any failure the
         * finally block tells the peer the stream is closed and closes this forwarder.
         */
        private void readFromMinecraft() {
            try {
                InputStream input = minecraftSocket.getInputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                while ((bytesRead = input.read(buffer)) != -1) {
                    byte[] data = Arrays.copyOf(buffer, bytesRead);
                    peer.sendStreamData(connectionId, data);
                }
                
            } catch (Exception e) {
                Log.e("[Forwarder] Read from Minecraft failed/closed: " + e.getMessage());
            } finally {
                try {
                    peer.sendMessage(new StreamCloseMessage(connectionId, "Minecraft server closed connection"));
                } catch (IOException ignored) {}
                close();
            }
        }
        
        @Override
        public void close() {
            try {
                forwardExecutor.shutdown();
                writeExecutor.shutdownNow();
                if (minecraftSocket != null) minecraftSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
