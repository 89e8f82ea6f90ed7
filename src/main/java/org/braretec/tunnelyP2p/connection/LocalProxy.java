/*
 * Runs the client side of the tunnel. It decodes a connection token, connects over TCP to the
 * first reachable host endpoint, completes an ECDH handshake and challenge response, then accepts
 * loopback connections on a local port and relays each one as a numbered stream over the single
 * encrypted PeerConnection. Bytes read from a local client go out through sendStreamData under
 * that client's id. Incoming stream data is decrypted, queued to the matching handler's writer
 * thread and acknowledged. A stream close from the host closes the matching handler, and a local
 * disconnect sends a stream close to the host. The running flag gates start and close, and an
 * error on the host connection closes the whole proxy.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.KeyPairHolder;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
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

/**
 * Local proxy that listens on a local port and forwards connections through the P2P tunnel.
 */
public class LocalProxy implements AutoCloseable {
    private final int localPort;
    private final ConnectionToken token;
    /**
     * This identity is sent to the host inside the auth response.
     */
    private final UUID clientPlayerUUID;
    private final String clientPlayerName;
    private ServerSocket localSocket;
    /**
     * Assigned only when the handshake completes. It stays null before start and after a failed
     * start. Handlers and handlePeerMessage rely on it to send and decrypt.
     */
    private PeerConnection peerConnection;
    /**
     * Flipped with compareAndSet, so repeated or concurrent calls run the body of start and of
     * close at most once per transition.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps a stream id to its local handler. Messages from the host are routed by the connection
     * id they carry.
     */
    private final Map<Integer, LocalClientHandler> clientHandlers = new ConcurrentHashMap<>();
    /**
     * A plain int that is incremented only in acceptLoop, which runs on a single executor thread.
     */
    private int nextConnectionId = 1;
    
    /**
     * The token is decoded in the constructor, so a malformed token fails here before any network
     * activity.
     */
    public LocalProxy(int localPort, String encodedToken, UUID clientPlayerUUID, String clientPlayerName) 
            throws TokenCodec.TokenDecodeException {
        this.localPort = localPort;
        this.token = TokenCodec.decode(encodedToken);
        this.clientPlayerUUID = clientPlayerUUID;
        this.clientPlayerName = clientPlayerName;
    }
    
    public void start() throws IOException, GeneralSecurityException {
        // A failed start clears the flag and the host connection again, so start can be retried.
        if (running.compareAndSet(false, true)) {
            try {
                // Expiry is checked only at start. A token that expires while the proxy is running
                // does not stop it.
                if (token.isExpired()) {
                    throw new IOException("Connection token has expired");
                }
                
                // Connect to host
                connectToHost();
                
                // Start local server
                localSocket = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                // Reached when the host connection succeeded but binding the local port failed, so
                // the already established connection is closed here.
                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }
                running.set(false);
                throw e;
            }
            Log.d("[Client] Local proxy listening on 127.0.0.1:" + localPort);
            
            // The accept loop runs on the cached pool, so start returns as soon as the listener is
            // bound.
            executor.submit(this::acceptLoop);
        }
    }
    
    private void connectToHost() throws IOException, GeneralSecurityException {
        // Endpoints are tried in the order public IPv6, local IPv6, public IPv4, local IPv4, each
        // with a 5000 ms timeout. The socket == null checks skip the later endpoints once one
        // connects.
        ConnectionToken.NATInfo natInfo = token.getNatInfo();
        
        // Try public IPv6 endpoint first
        Socket socket = null;
        // Keeps only the most recent failure, which goes into the thrown message. Earlier failures
        // are only logged.
        IOException lastError = null;
        
        if (natInfo.hasPublicIPv6Endpoint()) {
            try {
                Log.d("[Client] Trying public IPv6 endpoint [" + natInfo.getPublicIPv6() + "]:" + natInfo.getPublicPortv6());
                socket = new Socket();
                socket.connect(new InetSocketAddress(natInfo.getPublicIPv6(), natInfo.getPublicPortv6()), 5000);
                Log.d("[Client] Connected to public IPv6 endpoint (NAT bypass!)");
            } catch (IOException e) {
                Log.e("[Client] Public IPv6 endpoint failed: " + e.getMessage());
                lastError = e;
                // Resetting to null lets the next endpoint check run.
                socket = null;
            }
        }
        
        // Try local IPv6 endpoint if public failed
        if (socket == null && natInfo.hasLocalIPv6Endpoint()) {
            try {
                Log.d("[Client] Trying local IPv6 endpoint [" + natInfo.getLocalIPv6() + "]:" + natInfo.getLocalPortv6());
                socket = new Socket();
                socket.connect(new InetSocketAddress(natInfo.getLocalIPv6(), natInfo.getLocalPortv6()), 5000);
                Log.d("[Client] Connected to local IPv6 endpoint");
            } catch (IOException e) {
                Log.e("[Client] Local IPv6 endpoint failed: " + e.getMessage());
                lastError = e;
                socket = null;
            }
        }
        
        // Try public IPv4 endpoint if both IPv6 options failed
        if (socket == null && natInfo.hasPublicEndpoint()) {
            try {
                Log.d("[Client] Trying public IPv4 endpoint " + natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
                socket = new Socket();
                socket.connect(new InetSocketAddress(natInfo.getPublicIP(), natInfo.getPublicPort()), 5000);
                Log.d("[Client] Connected to public IPv4 endpoint");
            } catch (IOException e) {
                Log.e("[Client] Public IPv4 endpoint failed: " + e.getMessage());
                lastError = e;
                socket = null;
            }
        }
        
        // Try local IPv4 endpoint as last resort
        if (socket == null && natInfo.hasLocalEndpoint()) {
            try {
                Log.d("[Client] Trying local IPv4 endpoint " + natInfo.getLocalIP() + ":" + natInfo.getLocalPort());
                socket = new Socket();
                socket.connect(new InetSocketAddress(natInfo.getLocalIP(), natInfo.getLocalPort()), 5000);
                Log.d("[Client] Connected to local IPv4 endpoint");
            } catch (IOException e) {
                Log.e("[Client] Local IPv4 endpoint failed: " + e.getMessage());
                lastError = e;
                socket = null;
            }
        }
        
        // Example: if no endpoint is advertised, lastError stays null and the message ends with
        // "No valid endpoints".
        if (socket == null) {
            throw new IOException("Failed to connect to host: " + 
                (lastError != null ? lastError.getMessage() : "No valid endpoints"));
        }
        
        // Perform handshake; nothing else holds the socket yet, so it is closed if that fails
        try {
            performHandshake(socket);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }
    
    private void performHandshake(Socket socket) throws IOException, GeneralSecurityException {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        
        // Generate ECDH keypair
        KeyPairHolder clientKeyPair = CryptoManager.generateKeyPair();
        
        // Send handshake
        // sha256 hash of canonical token
        String tokenStr = TokenCodec.encodeCanonical(token);
        // The host receives the SHA-256 of the canonical token encoding rather than the token
        // itself, which is 32 bytes.
        byte[] tokenHash = MessageDigest.getInstance("SHA-256")
                .digest(tokenStr.getBytes());
        Log.d("[Client] Handshake tokenHash sha256 len=" + tokenHash.length);

        // Besides the literal 1, the message carries the session id, this client's fresh public
        // key, the token hash and the current time in whole seconds.
        HandshakeMessage handshake = new HandshakeMessage(
                1,
                token.getSessionId(),
                clientKeyPair.getPublicKeyBytes(),
                tokenHash,
                System.currentTimeMillis() / 1000
        );
        
        byte[] handshakeData = handshake.serialize();
        // Each message on this socket is framed as a 4-byte big-endian length followed by that
        // many bytes. The response is read with the same framing.
        output.writeInt(handshakeData.length);
        output.write(handshakeData);
        output.flush();
        
        // Read server response
        int length = input.readInt();
        // A negative length is rejected before any read. readNBytes returns fewer bytes only when
        // the stream ends early, and that case is reported as truncation.
        if (length < 0) {
            throw new IOException("Invalid handshake response length: " + length);
        }
        byte[] data = input.readNBytes(length);
        if (data.length != length) {
            throw new EOFException("Handshake response truncated");
        }
        
        ProtocolMessage msg = ProtocolMessage.deserialize(data);
        
        // The host may answer with an error instead of a challenge. Any other message that is not
        // a challenge also aborts the handshake.
        if (msg instanceof ErrorMessage error) {
            throw new IOException("Handshake failed: " + error.getErrorMessage());
        }
        
        if (!(msg instanceof AuthChallengeMessage challenge)) {
            throw new IOException("Expected auth challenge, got: " + msg.getType());
        }
        
        // Derive session keys
        byte[] sharedSecret = CryptoManager.performECDH(clientKeyPair.getPrivateKey().getEncoded(), 
                token.getHostPublicKey());
        // The shared secret combines this client's ephemeral private key with the host public key
        // from the token. Key derivation then uses the challenge nonce as the salt and this fixed
        // label as the info.
        byte[] info = "TunnelyP2P-Session".getBytes();
        SessionKeys sessionKeys = CryptoManager.deriveSessionKeys(sharedSecret, challenge.getNonce(), info);
        Log.d("[Client] Derived session keys using salt(nonce) len=" + challenge.getNonce().length);
        
        // Send encrypted auth response
        byte[] encryptionNonce = CryptoManager.generateNonce();
        // The challenge nonce is encrypted under the derived encryption key with a freshly
        // generated nonce. Both values go into the response together with the player identity.
        byte[] signedNonce = CryptoManager.encryptChaCha20Poly1305(
                sessionKeys.getRawEncryptionKey(), encryptionNonce, challenge.getNonce(), null);
        
        AuthResponseMessage authResponse = new AuthResponseMessage(
                signedNonce,
                encryptionNonce,
                clientPlayerUUID,
                clientPlayerName
        );
        
        // No reply to the auth response is awaited. The connection is built as soon as the
        // response is written.
        byte[] authData = authResponse.serialize();
        output.writeInt(authData.length);
        output.write(authData);
        output.flush();
        
        // Connection established - create peer connection wrapper
        peerConnection = new PeerConnection(
                socket,
                sessionKeys,
                token.getSessionId(),
                token.getHostPlayerUUID(),
                token.getHostPlayerName()
        );
        
        // Set up message handler
        peerConnection.setMessageHandler(this::handlePeerMessage);
        // Any error on the host connection tears down the whole proxy, including every local
        // client.
        peerConnection.setErrorHandler(e -> {
            Log.e("Connection to host lost: " + e.getMessage());
            close();
        });
        
        // The ephemeral key pair is not needed once the session keys exist, and this line is
        // reached only on the success path.
        clientKeyPair.clear();
        
        Log.d("Connected to host: " + token.getHostPlayerName());
    }
    
    private void acceptLoop() {
        try {
            // The loop ends when close flips the flag or closes the server socket. A closed socket
            // makes accept throw, and the error is logged only if the proxy is still running.
            while (running.get() && !localSocket.isClosed()) {
                Socket clientSocket = localSocket.accept();
                // Ids start at 1 and increase with each accepted client, all on this one thread.
                int connectionId = nextConnectionId++;
                
                LocalClientHandler handler = new LocalClientHandler(connectionId, clientSocket);
                Log.d("[Client] Accepted local client connection id=" + connectionId);
                // The handler is registered before it starts, so host data for this id can be
                // routed as soon as the client sends anything.
                clientHandlers.put(connectionId, handler);
                executor.submit(handler::start);
            }
        } catch (IOException e) {
            if (running.get()) {
                Log.e("[Client] acceptLoop error: " + e.getMessage(), e);
            }
        }
    }
    
    private void handlePeerMessage(ProtocolMessage message) {
        try {
            if (message instanceof StreamDataMessage dataMsg) {
                // Decrypt and forward to local client
                byte[] decrypted = CryptoManager.decryptChaCha20Poly1305(
                        peerConnection.getSessionKeys().getRawEncryptionKey(),
                        dataMsg.getNonce(),
                        dataMsg.getEncryptedPayload(),
                        null
                );
                
                // Decryption happens before the lookup, so a message for an unknown or already
                // closed id is still decrypted and acknowledged.
                LocalClientHandler handler = clientHandlers.get(dataMsg.getConnectionId());
                if (handler != null) {
                    handler.sendToClient(decrypted);
                }
                
                // Send ACK
                peerConnection.sendMessage(new StreamAckMessage(dataMsg.getConnectionId(), 
                        dataMsg.getSequenceNumber()));
            } else if (message instanceof StreamCloseMessage closeMsg) {
                // Removing first means a repeated close for the same id is ignored.
                LocalClientHandler handler = clientHandlers.remove(closeMsg.getConnectionId());
                if (handler != null) {
                    handler.close();
                }
            }
        } catch (Exception e) {
            // Failures in decryption, forwarding or acknowledging are caught and logged here
            // rather than passed back to the caller.
            Log.e("[LocalProxy] handlePeerMessage error: " + e.getMessage(), e);
        }
    }
    
    public int getLocalPort() {
        return localPort;
    }
    
    public boolean isConnected() {
        // True only after a successful handshake, and only while PeerConnection reports itself
        // alive.
        return peerConnection != null && peerConnection.isAlive();
    }
    
    public PeerConnection getPeerConnection() {
        return peerConnection;
    }
    
    
    @Override
    public void close() {
        // Only the first call after a successful start does the cleanup. The listener is closed
        // first so no new clients arrive, then the host link, then each handler.
        if (running.compareAndSet(true, false)) {
            try {
                if (localSocket != null) {
                    localSocket.close();
                }
                if (peerConnection != null) {
                    peerConnection.close();
                }
                clientHandlers.values().forEach(LocalClientHandler::close);
                clientHandlers.clear();
                // shutdown lets running tasks finish. The accept loop ends because its server
                // socket was closed above.
                executor.shutdown();
            } catch (IOException e) {
                Log.e("[LocalProxy] close error: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Bridges one loopback client using two threads. One reads client bytes and sends them as
     * stream data. The other drains a queue of host data into the client socket, so delivering
     * host data only enqueues and never writes inline.
     */
    private class LocalClientHandler implements AutoCloseable {
        private final int connectionId;
        private final Socket clientSocket;
        private DataOutputStream clientOutput;
        private final ExecutorService handlerExecutor = Executors.newSingleThreadExecutor();
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
        private final BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
        
        public LocalClientHandler(int connectionId, Socket clientSocket) {
            this.connectionId = connectionId;
            this.clientSocket = clientSocket;
        }
        
        public void start() {
            try {
                // Disabling Nagle batching lets small writes reach the local client promptly. A
                // failure to set the option is ignored.
                try { clientSocket.setTcpNoDelay(true); } catch (Exception ignored) {}
                // Assigned on this thread before the writer task is submitted, so the writer sees
                // it set.
                clientOutput = new DataOutputStream(clientSocket.getOutputStream());
                
                // Start reading from client
                handlerExecutor.submit(this::readFromClient);
                writeExecutor.submit(this::writeToClientLoop);
            } catch (IOException e) {
                Log.e("[LocalProxy] start handler error: " + e.getMessage(), e);
                close();
            }
        }
        
        private void readFromClient() {
            try {
                InputStream input = clientSocket.getInputStream();
                // Reads up to 8192 bytes at a time. Each chunk is copied to its exact length
                // because the buffer is reused; for example, a 300-byte read sends a 300-byte
                // array.
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                while ((bytesRead = input.read(buffer)) != -1) {
                    byte[] data = Arrays.copyOf(buffer, bytesRead);
                    Log.d("[LocalProxy] C->P " + bytesRead + " bytes (connId=" + connectionId + ")");
                    peerConnection.sendStreamData(connectionId, data);
                }
            } catch (Exception e) {
                // Connection closed
            } finally {
                // Runs on EOF and on error alike: the host is told the stream ended, then local
                // resources are released. The entry stays in clientHandlers until a stream close
                // from the host or closing the proxy removes it.
                try {
                    peerConnection.sendMessage(new StreamCloseMessage(connectionId, "Client disconnected"));
                } catch (IOException ignored) {}
                close();
            }
        }
        
        public void sendToClient(byte[] data) throws IOException {
            // The queue is unbounded, so offer succeeds and returns at once. Nothing here throws
            // the declared IOException.
            writeQueue.offer(data);
        }

        private void writeToClientLoop() {
            try {
                while (!clientSocket.isClosed()) {
                    // take blocks until the next chunk arrives or close interrupts it.
                    byte[] chunk = writeQueue.take();
                    if (clientOutput != null) {
                        // Each chunk is flushed on its own, so host data reaches the client in
                        // arrival order without batching.
                        clientOutput.write(chunk);
                        clientOutput.flush();
                        Log.d("[LocalProxy] P->C " + chunk.length + " bytes (connId=" + connectionId + ")");
                    }
                }
            } catch (Exception ignored) {
                // Stop writer loop on error/closure
            }
        }
        
        @Override
        public void close() {
            try {
                handlerExecutor.shutdown();
                // shutdownNow interrupts the writer blocked in take. Closing the socket makes the
                // reader's blocking read fail, which ends that thread.
                writeExecutor.shutdownNow();
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                Log.e("[LocalProxy] handler close error: " + e.getMessage(), e);
            }
        }
    }
}
