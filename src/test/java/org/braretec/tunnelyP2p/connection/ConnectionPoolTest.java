/*
 * Drives a ConnectionPool over a real loopback pair of PeerConnections. It checks the pool's cap
 * and that each logical connection's data arrives as a StreamDataMessage tagged with its id and
 * encrypted under the session key. It also checks the byte counters, that a closed handle refuses
 * to send, and that ids are not reused. A second test checks that QoSManager and BandwidthLimiter
 * hold a sender to its rate.
 */
package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.protocol.StreamDataMessage;
import org.braretec.tunnelyP2p.qos.BandwidthLimiter;
import org.braretec.tunnelyP2p.qos.QoSManager;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest {
    private static SessionKeys keys() {
        return new SessionKeys(new byte[32], new byte[32]);
    }

    @Test
    void logicalConnectionsShareOnePeerConnection() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The client connects before accept is called, so accept returns the already queued
            // connection and the test needs no extra thread.
            Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            Socket accepted = listener.accept();
            BlockingQueue<ProtocolMessage> received = new LinkedBlockingQueue<>();
            try (PeerConnection near = new PeerConnection(client, keys(), UUID.randomUUID(), UUID.randomUUID(), "far");
                 PeerConnection far = new PeerConnection(accepted, keys(), UUID.randomUUID(), UUID.randomUUID(), "near")) {
                // near discards whatever arrives, while far queues every message so the test can
                // poll it.
                near.setMessageHandler(message -> { });
                far.setMessageHandler(received::add);
                // The pool is capped at 2, so a third createConnection returns -1 instead of
                // throwing.
                ConnectionPool pool = new ConnectionPool(near, 2);
                int first = pool.createConnection();
                int second = pool.createConnection();
                assertEquals(-1, pool.createConnection());
                assertEquals(2, pool.getConnectionCount());

                pool.getConnection(second).send("hello".getBytes());
                StreamDataMessage message = (StreamDataMessage) received.poll(10, TimeUnit.SECONDS);
                assertEquals(second, message.getConnectionId());
                // Decrypting with the first session key, the message's nonce and no associated
                // data must return the plain bytes. This shows send encrypts the payload with
                // ChaCha20-Poly1305.
                assertArrayEquals("hello".getBytes(), CryptoManager.decryptChaCha20Poly1305(
                        new byte[32], message.getNonce(), message.getEncryptedPayload(), null));
                // The counters track plain payload bytes: 5 for "hello", both on the logical
                // connection and in the pool's QoS manager.
                assertEquals(5, pool.getConnection(second).getBytesTransferred());
                assertEquals(5, pool.getQoSManager().getTotalBytesSent());

                ConnectionPool.LogicalConnection closed = pool.getConnection(first);
                pool.closeConnection(first);
                // A handle obtained before closing must refuse to send afterwards, so it cannot
                // write on the shared peer link.
                assertThrows(IllegalStateException.class, () -> closed.send(new byte[1]));
                // The next id is above the second one even though the first was freed.
                assertTrue(pool.createConnection() > second);
            }
        }
    }

    @Test
    void qosAndLimiterHoldASenderToItsRate() throws Exception {
        QoSManager qos = new QoSManager(1000, 0);
        // With 1000 and 0, HIGH may send 6000, LOW is refused 900, and a zero-byte NORMAL send
        // passes.
        assertTrue(qos.canSend(6000, QoSManager.Priority.HIGH));
        assertTrue(!qos.canSend(900, QoSManager.Priority.LOW));
        assertTrue(qos.canSend(0, QoSManager.Priority.NORMAL));

        BandwidthLimiter limiter = new BandwidthLimiter(10_000);
        long start = System.nanoTime();
        // A limiter built with 10,000 starts with 20,000 tokens, as reset shows later. One 20,000
        // take empties it, so a further 5,000 is refused.
        assertTrue(limiter.tryConsume(20_000));
        assertTrue(!limiter.tryConsume(5_000));
        // consume blocks until enough tokens refill. At 10,000 per second, 3,000 takes about 300
        // ms, and the check allows anything from 250 ms up.
        limiter.consume(3_000);
        long waitedMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue(waitedMs >= 250, "waited " + waitedMs + " ms");
        limiter.reset();
        assertEquals(20_000, limiter.getAvailableTokens());
        QoSManager limited = new QoSManager(10_000, 0);
        // A waitToSend larger than the rate must still return within ten seconds instead of
        // waiting forever.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> limited.waitToSend(25_000, QoSManager.Priority.LOW));
    }
}
