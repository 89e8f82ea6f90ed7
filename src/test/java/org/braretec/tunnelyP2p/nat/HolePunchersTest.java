/*
 * Runs both hole punchers on loopback with two free ports. The waiting side starts on another
 * thread because waitForPunch blocks, while the test thread punches toward it and then checks that
 * the two sockets met on the expected ports.
 */
package org.braretec.tunnelyP2p.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.udp.UdpHolePuncher;
import org.junit.jupiter.api.Test;

/** Each side of a punch on loopback: one peer punches, the other waits for it. */
class HolePunchersTest {
    @Test
    void udpPunchMeetsTheWaitingPeer() throws Exception {
        int waiting = TestSupport.freePort();
        int punching = TestSupport.freePort();
        CompletableFuture<DatagramSocket> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return UdpHolePuncher.waitForPunch(waiting, 10_000);
            } catch (Exception e) {
                // supplyAsync takes a Supplier, which cannot throw checked exceptions, so they are
                // wrapped; waiter.get then reports them as an ExecutionException.
                throw new RuntimeException(e);
            }
        });
        try (DatagramSocket puncher = new UdpHolePuncher(punching).punchHole("127.0.0.1", waiting);
             DatagramSocket waited = waiter.get(15, TimeUnit.SECONDS)) {
            assertNotNull(puncher);
            assertNotNull(waited);
            assertEquals(waiting, waited.getLocalPort());
        }
    }

    @Test
    void tcpPunchMeetsTheWaitingPeer() throws Exception {
        int waiting = TestSupport.freePort();
        int punching = TestSupport.freePort();
        CompletableFuture<Socket> waiter = CompletableFuture.supplyAsync(
                () -> TcpHolePuncher.waitForPunch(waiting, "127.0.0.1", punching, 10_000));
        Socket puncher = null;
        // punchHole can return null, so it is retried up to 20 times and stops at the first socket
        // that comes back.
        for (int attempt = 0; attempt < 20 && puncher == null; attempt++) {
            puncher = TcpHolePuncher.punchHole(punching, "127.0.0.1", waiting);
        }
        try (Socket connected = puncher; Socket waited = waiter.get(15, TimeUnit.SECONDS)) {
            assertNotNull(connected);
            assertNotNull(waited);
            // The accepted socket's remote port is the puncher's local port, so the punch went out
            // from the port it was asked to bind.
            assertEquals(punching, waited.getPort());
        }
    }
}
