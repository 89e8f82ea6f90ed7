/*
 * Runs the tunnel end to end on loopback, with TunnelManager's host session on one side and a
 * LocalProxy client on the other, plus a liveness check for PeerConnection. A client socket
 * connects to the proxy port, its bytes cross the tunnel, and the host opens a connection to the
 * configured target port, which is an echo server, a bare ServerSocket or a port with no listener.
 * streamWriters counts live threads inside the two per-stream write loops, which shows that stream
 * threads start and stop. TunnelManager is a singleton, so stopAll after each test leaves no
 * session for the next one.
 */
package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TunnelTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    @Test
    void tunnelCarriesBytesBothWaysAndListsThePeer() throws Exception {
        try (ServerSocket echo = TestSupport.echoServer()) {
            String token = TunnelManager.getInstance().createHostSession(
                    TestSupport.freePort(), "127.0.0.1", echo.getLocalPort(), 4, 3600);
            int proxyPort = TestSupport.freePort();
            try (LocalProxy proxy = new LocalProxy(proxyPort, token, UUID.randomUUID(), "Friend")) {
                proxy.start();
                // Two connections in a row show that one tunnel serves more than one stream.
                for (String message : new String[] {"hello through the tunnel", "second stream"}) {
                    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
                        byte[] sent = message.getBytes(StandardCharsets.UTF_8);
                        OutputStream out = socket.getOutputStream();
                        out.write(sent);
                        out.flush();
                        socket.setSoTimeout(10_000);
                        InputStream in = socket.getInputStream();
                        // readNBytes blocks until all the bytes arrive or the stream ends, and the
                        // echo server returns exactly what was sent.
                        assertArrayEquals(sent, in.readNBytes(sent.length));
                    }
                }
                // The host's peer list carries the name that was given to LocalProxy.
                assertTrue(TunnelManager.getInstance().getConnectedPeers().stream()
                        .anyMatch(peer -> "Friend".equals(peer.getPeerName())));
            }
        }
    }

    /** Threads that write a stream's data to the local client or to the game server. */
    private static long streamWriters() {
        // Scans every live thread's stack and counts a thread if any of its frames is in either
        // write loop. Tests compare against a baseline so that threads left over from earlier
        // tests do not skew the result.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getMethodName().equals("writeToClientLoop") || frame.getMethodName().equals("writeToMinecraftLoop")))
                .count();
    }

    @Test
    void streamsEndWithTheirClientAndWithThePeer() throws Exception {
        try (ServerSocket game = new ServerSocket(0, 50, LOOPBACK)) {
            String token = TunnelManager.getInstance().createHostSession(
                    TestSupport.freePort(), "127.0.0.1", game.getLocalPort(), 4, 3600);
            int proxyPort = TestSupport.freePort();
            // The baseline is taken before the proxy starts, so only this test's streams change
            // the count.
            long writersBefore = streamWriters();
            try (LocalProxy proxy = new LocalProxy(proxyPort, token, UUID.randomUUID(), "Friend")) {
                proxy.start();
                // This socket is not a try resource because it is closed explicitly later, to
                // check that the close reaches the game side.
                Socket client = new Socket(LOOPBACK, proxyPort);
                client.getOutputStream().write(1);
                // accept blocks until the host opens its own connection, which the byte written
                // just before triggers.
                try (Socket served = game.accept()) {
                    served.setSoTimeout(10_000);
                    assertEquals(1, served.getInputStream().read());
                    // One stream adds two writer threads, one for each direction.
                    assertTrue(TestSupport.await(() -> streamWriters() == writersBefore + 2));
                    client.close();
                    // -1 on the served socket shows that the client's close travelled through the
                    // tunnel to the game side.
                    assertEquals(-1, served.getInputStream().read());
                    assertTrue(TestSupport.await(() -> streamWriters() == writersBefore));
                }
                Socket second = new Socket(LOOPBACK, proxyPort);
                second.getOutputStream().write(2);
                // The existing effectively-final socket second is listed as a resource, so it is
                // closed along with served.
                try (second; Socket served = game.accept()) {
                    served.setSoTimeout(10_000);
                    assertEquals(2, served.getInputStream().read());
                    // Closing the whole proxy must also end the game-side stream that is still
                    // open.
                    proxy.close();
                    assertEquals(-1, served.getInputStream().read());
                }
            }
        }
    }

    @Test
    void aStreamToAGameServerThatIsDownIsClosed() throws Exception {
        String token = TunnelManager.getInstance().createHostSession(
                TestSupport.freePort(), "127.0.0.1", TestSupport.freePort(), 4, 3600);
        int proxyPort = TestSupport.freePort();
        try (LocalProxy proxy = new LocalProxy(proxyPort, token, UUID.randomUUID(), "Friend")) {
            proxy.start();
            try (Socket client = new Socket(LOOPBACK, proxyPort)) {
                client.getOutputStream().write(1);
                client.setSoTimeout(10_000);
                // The proxy must close the client's socket once the host cannot reach the target.
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    @Test
    void aFailedStartCanBeTriedAgain() throws Exception {
        String token;
        // The server is closed at once, so the token points at a host that is no longer listening.
        try (TunnelServer gone = TestSupport.host(1)) {
            token = gone.getConnectionToken();
        }
        try (LocalProxy proxy = new LocalProxy(TestSupport.freePort(), token, UUID.randomUUID(), "Friend")) {
            assertThrows(IOException.class, proxy::start);
            // A second start fails the same way, with an IOException, and does not hit some other
            // error left behind by the first failure.
            assertThrows(IOException.class, proxy::start);
            assertFalse(proxy.isConnected());
        }
    }

    @Test
    void aPeerThatStopsAnsweringIsNoLongerAlive() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, LOOPBACK)) {
            // near goes to the PeerConnection. Its other end, silent, never reads or writes.
            Socket near = new Socket(LOOPBACK, listener.getLocalPort());
            try (Socket silent = listener.accept();
                 PeerConnection peer = new PeerConnection(near, new SessionKeys(new byte[32], new byte[32]),
                         UUID.randomUUID(), UUID.randomUUID(), "Host")) {
                peer.setMessageHandler(message -> { });
                assertTrue(peer.isAlive());
                // The long wait gives the peer time to notice that nothing comes back from silent
                // and to report itself as not alive.
                assertTrue(TestSupport.await(() -> !peer.isAlive(), 40_000));
            }
        }
    }
}
