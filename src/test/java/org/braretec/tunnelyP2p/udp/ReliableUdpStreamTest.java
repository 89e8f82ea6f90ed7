/*
 * Drives ReliableUdpStream and UdpConnectionManager over pairs of loopback sockets. The cases are
 * ordered delivery with payloads split at UdpPacket.MAX_PAYLOAD_SIZE and the send window draining
 * after acks, a FIN from a third socket that must not stop delivery, a sender that ends with FIN
 * when nothing answers, and encrypted transfer with byte counters on both ends.
 */
package org.braretec.tunnelyP2p.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.junit.jupiter.api.Test;

class ReliableUdpStreamTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void deliversChunksInOrderAndAcknowledgesThem() throws Exception {
        // Each stream owns one socket and sends to the other's local port, so the pair talk only
        // to each other.
        try (DatagramSocket a = new DatagramSocket(0, LOOPBACK); DatagramSocket b = new DatagramSocket(0, LOOPBACK);
             ReliableUdpStream sender = new ReliableUdpStream(a, LOOPBACK, b.getLocalPort());
             ReliableUdpStream receiver = new ReliableUdpStream(b, LOOPBACK, a.getLocalPort())) {
            sender.start();
            receiver.start();
            // Two full payloads plus 100 bytes cannot fit in one packet, so the stream must split
            // it into at least three chunks.
            byte[] large = new byte[UdpPacket.MAX_PAYLOAD_SIZE * 2 + 100];
            // The (byte) cast wraps every 256, giving a repeating pattern in which a misordered or
            // missing chunk shows up in the final comparison.
            for (int i = 0; i < large.length; i++) large[i] = (byte) i;
            sender.send("first".getBytes());
            sender.send(large);
            sender.send("last".getBytes());
            assertArrayEquals("first".getBytes(), receiver.read(10, TimeUnit.SECONDS));
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Reads until every byte of the large array is in; the chunk boundaries are not fixed,
            // only their maximum size.
            while (joined.size() < large.length) {
                byte[] chunk = receiver.read(10, TimeUnit.SECONDS);
                assertNotNull(chunk);
                assertTrue(chunk.length <= UdpPacket.MAX_PAYLOAD_SIZE);
                joined.write(chunk);
            }
            assertArrayEquals(large, joined.toByteArray());
            assertArrayEquals("last".getBytes(), receiver.read(10, TimeUnit.SECONDS));
            // Polls until the sender's window reports 0 entries, which this test takes as every
            // chunk acknowledged.
            assertTrue(TestSupport.await(() -> sender.getSendWindowSize() == 0));
        }
    }

    @Test
    void ignoresAFinishFromAnotherSender() throws Exception {
        try (DatagramSocket a = new DatagramSocket(0, LOOPBACK); DatagramSocket b = new DatagramSocket(0, LOOPBACK);
             DatagramSocket other = new DatagramSocket(0, LOOPBACK);
             ReliableUdpStream sender = new ReliableUdpStream(a, LOOPBACK, b.getLocalPort());
             ReliableUdpStream receiver = new ReliableUdpStream(b, LOOPBACK, a.getLocalPort())) {
            sender.start();
            receiver.start();
            // A bare FIN with sequence and ack 0 and no payload, sent from a third socket that
            // neither stream is aimed at.
            byte[] fin = new UdpPacket(0, 0, UdpPacket.FLAG_FIN, null).serialize();
            other.send(new DatagramPacket(fin, fin.length, LOOPBACK, b.getLocalPort()));
            sender.send("after".getBytes());
            // Data sent after that stray FIN must still be delivered, so the FIN did not close the
            // receiver.
            assertArrayEquals("after".getBytes(), receiver.read(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void closesWhenThePeerNeverAcknowledges() throws Exception {
        try (DatagramSocket a = new DatagramSocket(0, LOOPBACK); DatagramSocket silent = new DatagramSocket(0, LOOPBACK);
             ReliableUdpStream sender = new ReliableUdpStream(a, LOOPBACK, silent.getLocalPort())) {
            sender.start();
            sender.send("hello".getBytes());
            // Each receive waits up to 15 seconds; a SocketTimeoutException there fails the test.
            silent.setSoTimeout(15_000);
            long deadline = System.currentTimeMillis() + 30_000;
            UdpPacket seen;
            do {
                DatagramPacket datagram = new DatagramPacket(new byte[2000], 2000);
                silent.receive(datagram);
                seen = UdpPacket.deserialize(Arrays.copyOf(datagram.getData(), datagram.getLength()));
            } while (!seen.hasFlag(UdpPacket.FLAG_FIN) && System.currentTimeMillis() < deadline);
            assertTrue(seen.hasFlag(UdpPacket.FLAG_FIN), seen.toString());
            // Once the stream has given up, further sends throw IOException.
            assertThrows(IOException.class, () -> sender.send("more".getBytes()));
        }
    }

    @Test
    void connectionManagerEncryptsAndCountsBothWays() throws Exception {
        byte[] secret = new byte[32];
        byte[] salt = CryptoManager.generateNonce();
        // Both managers get keys derived from identical secret, salt and info bytes.
        SessionKeys keysA = CryptoManager.deriveSessionKeys(secret, salt, "test".getBytes());
        SessionKeys keysB = CryptoManager.deriveSessionKeys(secret, salt, "test".getBytes());
        UUID session = UUID.randomUUID();
        DatagramSocket a = new DatagramSocket(0, LOOPBACK);
        DatagramSocket b = new DatagramSocket(0, LOOPBACK);
        try (UdpConnectionManager sender = new UdpConnectionManager(a, LOOPBACK, b.getLocalPort(), keysA, session);
             UdpConnectionManager receiver = new UdpConnectionManager(b, LOOPBACK, a.getLocalPort(), keysB, session)) {
            sender.start();
            receiver.start();
            sender.sendData(new byte[100]);
            // bytesSent counts the bytes of the sent packet: 100 bytes of data plus 12 and 16
            // bytes of overhead, 128 in all.
            assertEquals(12 + 100 + 16, sender.getBytesSent());
            // The receiver counts the same 128 bytes; its counter can lag behind the send, so it
            // is polled.
            assertTrue(TestSupport.await(() -> receiver.getBytesReceived() == 128));
            assertArrayEquals(new byte[100], receiver.read(10, TimeUnit.SECONDS));
            // Exactly two full payloads, read back as pieces until all bytes are joined.
            byte[] large = new byte[UdpPacket.MAX_PAYLOAD_SIZE * 2];
            for (int i = 0; i < large.length; i++) large[i] = (byte) i;
            sender.sendData(large);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            while (joined.size() < large.length) {
                byte[] piece = receiver.read(10, TimeUnit.SECONDS);
                assertNotNull(piece);
                joined.write(piece);
            }
            assertArrayEquals(large, joined.toByteArray());
        }
    }
}
