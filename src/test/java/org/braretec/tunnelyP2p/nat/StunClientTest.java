/*
 * Runs StunClient.query against a throwaway responder thread on loopback that reads one request,
 * echoes its transaction id and replies with a hand-built attribute. The cases cover
 * XOR-MAPPED-ADDRESS for IPv4 and IPv6, plain MAPPED-ADDRESS, two concurrent queries on one
 * socket, and a reply whose transaction id was altered, which must yield null.
 */
package org.braretec.tunnelyP2p.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** StunClient against a small STUN responder on loopback that answers one binding request. */
class StunClientTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Answers one request with the attribute the function builds from its transaction id. */
    private static DatagramSocket responder(Function<byte[], byte[]> attribute, boolean otherTransaction) throws Exception {
        DatagramSocket server = new DatagramSocket(0, LOOPBACK);
        Thread thread = new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
                server.receive(request);
                // A STUN header is type (2 bytes), length (2) and magic cookie (4), followed by
                // the 12-byte transaction id at offsets 8 to 19.
                byte[] txId = Arrays.copyOfRange(request.getData(), 8, 20);
                // Flipping the low bit of the first id byte makes the reply answer a transaction
                // the client never sent.
                if (otherTransaction) txId[0] ^= 1;
                byte[] attr = attribute.apply(txId);
                ByteBuffer reply = ByteBuffer.allocate(20 + attr.length);
                // 0x0101 is a Binding success response; the length field counts only the attribute
                // bytes after the 20-byte header.
                reply.putShort((short) 0x0101).putShort((short) attr.length).putInt(0x2112A442).put(txId).put(attr);
                server.send(new DatagramPacket(reply.array(), reply.capacity(), request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a responder still blocked in receive never keeps the JVM alive; closing the
        // socket also ends it through the ignored exception.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static StunClient.Mapping query(DatagramSocket server) throws Exception {
        try (DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
            return StunClient.query(client, "127.0.0.1", server.getLocalPort(), 5000);
        }
    }

    private static byte[] xorMappedIPv4(byte[] txId) {
        return ByteBuffer.allocate(12).putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1)
                .putShort((short) (40000 ^ 0x2112)).put(new byte[] {(byte) (203 ^ 0x21), (byte) (0 ^ 0x12), (byte) (113 ^ 0xA4), (byte) (7 ^ 0x42)})
                .array();
    }

    @Test
    void readsXorMappedAndMappedAddresses() throws Exception {
        try (DatagramSocket server = responder(StunClientTest::xorMappedIPv4, false)) {
            StunClient.Mapping mapping = query(server);
            assertEquals("203.0.113.7", mapping.publicIP);
            assertEquals(40000, mapping.publicPort);
            // responseOrigin carries the address the reply came from, here the responder's
            // loopback port.
            assertEquals("127.0.0.1:" + server.getLocalPort(), mapping.responseOrigin);
        }
        byte[] ipv6 = InetAddress.getByName("2001:db8::1").getAddress();
        try (DatagramSocket server = responder(txId -> {
            ByteBuffer attr = ByteBuffer.allocate(24).putShort((short) 0x0020).putShort((short) 20).put((byte) 0).put((byte) 2)
                    .putShort((short) (3478 ^ 0x2112));
            // Family 2 means IPv6, whose 16 address bytes are XORed with the cookie followed by
            // the 12-byte transaction id.
            byte[] key = ByteBuffer.allocate(16).putInt(0x2112A442).put(txId).array();
            for (int i = 0; i < 16; i++) attr.put((byte) (ipv6[i] ^ key[i]));
            return attr.array();
        }, false)) {
            StunClient.Mapping mapping = query(server);
            // Inet6Address prints all eight groups without :: compression, so that is the form
            // expected.
            assertEquals("2001:db8:0:0:0:0:0:1", mapping.publicIP);
            assertEquals(3478, mapping.publicPort);
        }
        // MAPPED-ADDRESS (type 0x0001) carries port and address unmasked.
        try (DatagramSocket server = responder(txId -> ByteBuffer.allocate(12).putShort((short) 0x0001).putShort((short) 8)
                .put((byte) 0).put((byte) 1).putShort((short) 5000).put(new byte[] {(byte) 198, 51, 100, 9}).array(), false)) {
            StunClient.Mapping mapping = query(server);
            assertEquals("198.51.100.9", mapping.publicIP);
            assertEquals(5000, mapping.publicPort);
        }
    }

    @Test
    void queriesSharingASocketEachGetTheirOwnReply() throws Exception {
        // The latch ensures the slow server has received the first query before the second is
        // sent, so both are outstanding on the shared socket at once.
        CountDownLatch slowAsked = new CountDownLatch(1);
        try (DatagramSocket slow = responder(txId -> {
                 slowAsked.countDown();
                 try {
                     Thread.sleep(300); // a server that answers late
                 } catch (InterruptedException ignored) {
                 }
                 return xorMappedIPv4(txId);
             }, false);
             DatagramSocket fast = responder(StunClientTest::xorMappedIPv4, false);
             DatagramSocket shared = new DatagramSocket(0, LOOPBACK)) {
            CompletableFuture<StunClient.Mapping> first = CompletableFuture.supplyAsync(
                    () -> StunClient.query(shared, "127.0.0.1", slow.getLocalPort(), 2000));
            assertTrue(slowAsked.await(5, TimeUnit.SECONDS));
            StunClient.Mapping second = StunClient.query(shared, "127.0.0.1", fast.getLocalPort(), 2000);
            assertNotNull(second);
            // The fast reply must be matched to the second query, not handed to the first, which
            // is still waiting for its late answer.
            assertEquals("127.0.0.1:" + fast.getLocalPort(), second.responseOrigin);
            assertNotNull(first.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void ignoresAReplyToAnotherTransaction() throws Exception {
        try (DatagramSocket server = responder(StunClientTest::xorMappedIPv4, true)) {
            // A reply to a transaction id the client never sent is ignored, so the query ends with
            // null.
            assertNull(query(server));
        }
    }
}
