/*
 * Encrypts outgoing messages with ChaCha20-Poly1305, sends them over a ReliableUdpStream, and
 * decrypts what the stream delivers into a queue for read. Each piece travels as a 12-byte nonce
 * followed by its ciphertext. The constructor registers handleReceivedData as the stream's
 * receiver, so decryption runs on the stream's receive thread. start must run before sendData, and
 * close ends the stream, the socket and the session keys in that order.
 */
package org.braretec.tunnelyP2p.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;

public class UdpConnectionManager implements AutoCloseable {
    private final DatagramSocket socket;
    private final ReliableUdpStream stream;
    private final SessionKeys sessionKeys;
    private final UUID sessionId;

    private final AtomicLong bytesSent = new AtomicLong();
    /**
     * Written only from the stream's receive thread, through handleReceivedData.
     */
    private volatile long bytesReceived = 0;
    private final BlockingQueue<byte[]> receivedData = new LinkedBlockingQueue<>();

    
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
        // The stream splits what it sends into packets and the peer decrypts each packet on its
        // own, so a larger message goes as several pieces that each fit one packet.
        int maxPiece = UdpPacket.MAX_PAYLOAD_SIZE - 12 - 16;
        if (data.length > maxPiece) {
            for (int offset = 0; offset < data.length; offset += maxPiece) {
                sendData(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxPiece)));
            }
            return;
        }
        // Every piece is encrypted under the same session key, so each one gets a fresh nonce.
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
        // Counts the nonce and the tag as well as the plaintext, and only after the stream has
        // accepted the piece.
        bytesSent.addAndGet(payload.length);
    }

    
    private void handleReceivedData(byte[] data) {
        try {
            // Anything shorter cannot hold the nonce.
            if (data.length < 12) {
                System.err.println("[UDP] Dropping short packet: " + data.length + " bytes");
                return;
            }

            // Extract nonce and encrypted data
            byte[] nonce = new byte[12];
            byte[] encrypted = new byte[data.length - 12];
            System.arraycopy(data, 0, nonce, 0, 12);
            System.arraycopy(data, 12, encrypted, 0, encrypted.length);

            // Decrypt and hand the plaintext to read
            byte[] plaintext = CryptoManager.decryptChaCha20Poly1305(
                    sessionKeys.getRawEncryptionKey(),
                    nonce,
                    encrypted,
                    null
            );

            // Counted only for pieces that decrypt, nonce and tag included.
            bytesReceived += data.length;
            receivedData.offer(plaintext);
        } catch (GeneralSecurityException e) {
            // The stream has already acknowledged this packet, so the piece is dropped for good.
            System.err.println("[UDP] Decryption failed: " + e.getMessage());
        }
    }

    
    /** The next decrypted piece from the peer, or null when none arrives within the timeout. */
    public byte[] read(long timeout, TimeUnit unit) throws InterruptedException {
        return receivedData.poll(timeout, unit);
    }

    
    public int getEstimatedRTT() {
        return stream.getEstimatedRTT();
    }

    
    public int getSendWindowSize() {
        return stream.getSendWindowSize();
    }

    
    public long getBytesSent() {
        return bytesSent.get();
    }

    
    public long getBytesReceived() {
        return bytesReceived;
    }

    @Override
    public void close() {
        // The stream closes first, so its FIN leaves before the socket closes; closing the socket
        // also ends the stream's blocked receive with a SocketException.
        stream.close();
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        sessionKeys.clear();
    }
}
