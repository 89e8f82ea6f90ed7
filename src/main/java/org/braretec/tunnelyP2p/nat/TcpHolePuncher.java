/*
 * Tries to open a TCP connection to a peer from a fixed local port, either by connecting alone
 * (punchHole) or by connecting and listening on that port at once (waitForPunch). Both paths run
 * attemptSimultaneousConnect on an executor thread and bound the wait with a timeout. waitForPunch
 * also runs listenForConnection and returns whichever side first produces a socket, with both
 * sockets bound to the same localPort with SO_REUSEADDR set. Failures end in null rather than an
 * exception, and each executor is shut down with interruption before the method returns.
 */
package org.braretec.tunnelyP2p.nat;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.braretec.tunnelyP2p.util.Log;

/**
 * TCP hole punching via simultaneous connect (TCP Simultaneous Open).
 */
public class TcpHolePuncher {

    /**
     * Bounds the connect, the read timeout of a returned socket, and punchHole's wait for the
     * result.
     */
    private static final int PUNCH_TIMEOUT_MS = 3000;

    /**
     * Attempt to punch a hole via TCP simultaneous connect.
     *
     * Both peers must attempt to connect to each other's discovered public addresses
     * at roughly the same time. A refused connect is retried a few times.
     *
     * @param localPort Local socket port
     * @param remoteIP Remote endpoint IP
     * @param remotePort Remote endpoint port
     * @return Connected socket if successful, null otherwise
     */
    public static Socket punchHole(int localPort, String remoteIP, int remotePort) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            Future<Socket> connectFuture = executor.submit(() ->
                attemptSimultaneousConnect(localPort, remoteIP, remotePort));

            // Waits up to 3 s for the connect task; on timeout, the finally block's shutdownNow
            // interrupts the task.
            Socket socket = connectFuture.get(PUNCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (socket != null && socket.isConnected()) {
                Log.d("[TCP Hole Punch] Success! Connected to " + remoteIP + ":" + remotePort);
                return socket;
            }
            return null;

        } catch (TimeoutException e) {
            Log.d("[TCP Hole Punch] Timeout");
            return null;
        } catch (Exception e) {
            Log.d("[TCP Hole Punch] Failed: " + e.getMessage());
            return null;
        } finally {
            // Interrupts the connect task if it is still running.
            executor.shutdownNow();
        }
    }

    /**
     * Binds to localPort and connects with a 3 s timeout. A refused connection (ConnectException)
     * leads to up to three more tries, 100 ms apart, on fresh sockets, while any other I/O error
     * ends the attempt at once. Returns the first connected socket, or null after closing the last
     * socket made.
     */
    private static Socket attemptSimultaneousConnect(int localPort, String remoteIP, int remotePort) {
        Socket socket = null;

        try {
            socket = new Socket();
            socket.setReuseAddress(true);
            socket.setSoTimeout(PUNCH_TIMEOUT_MS);

            // Binding before connect fixes the source port to localPort, the port the peer is
            // expected to target.
            socket.bind(new InetSocketAddress(localPort));

            InetSocketAddress remoteAddress = new InetSocketAddress(remoteIP, remotePort);
            socket.connect(remoteAddress, PUNCH_TIMEOUT_MS);

            if (socket.isConnected()) {
                return socket;
            }

        } catch (ConnectException e) {
            // Each retry binds localPort again on a new socket, which depends on SO_REUSEADDR
            // being set before bind.
            for (int retry = 0; retry < 3; retry++) {
                try {
                    Thread.sleep(100);
                    socket = new Socket();
                    socket.setReuseAddress(true);
                    socket.setSoTimeout(PUNCH_TIMEOUT_MS);
                    socket.bind(new InetSocketAddress(localPort));
                    socket.connect(new InetSocketAddress(remoteIP, remotePort), PUNCH_TIMEOUT_MS);
                    if (socket.isConnected()) {
                        return socket;
                    }
                } catch (InterruptedException interrupted) {
                    // Cancelled while waiting to retry: no further attempt is made.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception retryEx) {
                }
            }
        } catch (IOException e) {
        }

        // Closes only the last socket tried; a connected socket has already been returned before
        // this point.
        if (socket != null) {
            try { socket.close(); } catch (IOException e) {}
        }
        return null;
    }

    /**
     * Combined approach: both peers attempt to connect AND listen.
     *
     * This creates a simultaneous connect where:
     * - Peer A connects to B's endpoint
     * - Peer B accepts the incoming connection
     */
    public static Socket waitForPunch(int localPort, String remoteIP, int remotePort,
                                      long timeoutMs) {
        // Two threads, so the listener and the connector run at the same time on the same local
        // port.
        ExecutorService executor = Executors.newFixedThreadPool(2);

        try {
            Future<Socket> listenFuture = executor.submit(() ->
                listenForConnection(localPort, timeoutMs));

            Future<Socket> connectFuture = executor.submit(() ->
                attemptSimultaneousConnect(localPort, remoteIP, remotePort));

            long startTime = System.currentTimeMillis();
            // Polls both futures every 50 ms. A side that finishes with null is ignored, so the
            // loop keeps waiting for the other side until timeoutMs has passed.
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                if (listenFuture.isDone()) {
                    Socket listened = listenFuture.get();
                    if (listened != null) {
                        // Once one side has a socket, the other is cancelled with interruption.
                        connectFuture.cancel(true);
                        return listened;
                    }
                }

                if (connectFuture.isDone()) {
                    Socket connected = connectFuture.get();
                    if (connected != null) {
                        listenFuture.cancel(true);
                        return connected;
                    }
                }

                Thread.sleep(50);
            }

            return null;

        } catch (Exception e) {
            // An interrupted sleep or an exception from a task ends the attempt with null.
            return null;
        } finally {
            executor.shutdownNow();
        }
    }

    private static Socket listenForConnection(int localPort, long timeoutMs) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(localPort));
            // accept gives up after timeoutMs, cast to int, and the resulting
            // SocketTimeoutException becomes null.
            serverSocket.setSoTimeout((int) timeoutMs);

            Socket socket = serverSocket.accept();
            Log.d("[TCP Hole Punch] Accepted connection from " + socket.getRemoteSocketAddress());
            return socket;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the listening socket leaves an accepted connection open.
            if (serverSocket != null) {
                try { serverSocket.close(); } catch (IOException e) {}
            }
        }
    }
}
