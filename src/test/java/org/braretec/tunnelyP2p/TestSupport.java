package org.braretec.tunnelyP2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.connection.TunnelServer;

/** Helpers the tests share: loopback listeners and waiting on a condition. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The port is released before returning, so it is only likely, not certain, to be free when
     * used. Tests also use it as a port nothing listens on.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A loopback listener that sends back whatever each connection sends it. */
    public static ServerSocket echoServer() throws IOException {
        // Binds to loopback only, with backlog 50 and an OS-chosen port.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                // Loops until the server socket is closed; accept then throws and the thread ends.
                while (true) {
                    Socket socket = server.accept();
                    Thread echo = new Thread(() -> {
                        // Echoes until the peer shuts its output, then closes the socket. I/O
                        // errors end only that connection.
                        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                            in.transferTo(out);
                        } catch (IOException ignored) {
                        }
                    });
                    // Daemon threads, so open echo connections never keep the test JVM alive.
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** A host outside the game's TunnelManager, forwarding to the given local port. */
    public static TunnelServer host(int gamePort) throws Exception {
        TunnelServer server = new TunnelServer(freePort(), "127.0.0.1", gamePort, 4, 3600);
        server.start();
        return server;
    }

    /** Points the diagnostics' connectivity check at this machine, as README asks for runs here. */
    public static void useLoopbackConfig() {
        TunnelConfig config = TunnelConfig.getInstance();
        // Saved so the config file on disk matches, for tests that reload or inspect it.
        config.connectivityCheckHosts = new String[] {"127.0.0.1"};
        config.save();
    }

    /** Waits up to ten seconds for the condition, checking it every 20 ms. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 10_000);
    }

    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Uses a wall-clock deadline. The condition is always checked at least once, even with a
        // timeout of 0. It is checked last just before the deadline passes, so it may be up to 20
        // ms late.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
