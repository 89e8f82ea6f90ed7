package org.braretec.tunnelyP2p.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;

public class UdpConnectionManager implements AutoCloseable {
    private final DatagramSocket socket;
    private final ReliableUdpStream stream;
    private final SessionKeys sessionKeys;
    private final UUID sessionId;

    private volatile long bytesSent = 0;
    private volatile long bytesReceived = 0;

    
    public UdpConnectionManager(DatagramSocket socket,
                                 InetAddress remoteAddress,
                                 int remotePort,
                                 SessionKeys sessionKeys,
                                 UUID sessionId) {
        this.socket = socket;
        this.stream = new ReliableUdpStream(socket, remoteAddress, remotePort);
        this.sessionKeys = sessionKeys;
        this.sessionId = sessionId;

        stream.setDataReceiver(this::handleReceivedData);
    }

    
    public void start() {
        stream.start();
    }

    
    public void sendData(byte[] data) throws IOException, GeneralSecurityException {
        byte[] nonce = CryptoManager.generateNonce();
        byte[] encrypted = CryptoManager.encryptChaCha20Poly1305(
                sessionKeys.getRawEncryptionKey(),
                nonce,
                data,
                null
        );

        // Combine nonce + encrypted data
        byte[] payload = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, payload, 0, nonce.length);
        System.arraycopy(encrypted, 0, payload, nonce.length, encrypted.length);

        stream.send(payload);
        bytesSent += payload.length;
    }

    
    private void handleReceivedData(byte[] data) {
        try {
            if (data.length < 12) {
                System.err.println("[UDP] Dropping short packet: " + data.length + " bytes");
                return;
            }

            // Extract nonce and encrypted data
            byte[] nonce = new byte[12];
            byte[] encrypted = new byte[data.length - 12];
            System.arraycopy(data, 0, nonce, 0, 12);
            System.arraycopy(data, 12, encrypted, 0, encrypted.length);

            // Decrypt; the plaintext is not passed on
            CryptoManager.decryptChaCha20Poly1305(
                    sessionKeys.getRawEncryptionKey(),
                    nonce,
                    encrypted,
                    null
            );

            bytesReceived += data.length;
        } catch (GeneralSecurityException e) {
            System.err.println("[UDP] Decryption failed: " + e.getMessage());
        }
    }

    
    public int getEstimatedRTT() {
        return stream.getEstimatedRTT();
    }

    
    public int getSendWindowSize() {
        return stream.getSendWindowSize();
    }

    
    public long getBytesSent() {
        return bytesSent;
    }

    
    public long getBytesReceived() {
        return bytesReceived;
    }

    @Override
    public void close() {
        stream.close();
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        sessionKeys.clear();
    }
}
