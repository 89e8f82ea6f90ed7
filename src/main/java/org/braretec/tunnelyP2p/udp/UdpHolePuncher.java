/*
 * Opens a UDP path between two peers by trading short marker datagrams. punchHole binds localPort
 * and runs two threads: one sends PUNCH_MESSAGE to the peer every 100 ms, and the other answers
 * any incoming marker with PUNCH_RESPONSE. The first marker received sets a shared success flag
 * that stops both threads. The caller gets the bound socket, or null after 5 seconds. waitForPunch
 * is the passive side: it binds its own socket and answers the first PUNCH_MESSAGE. A returned
 * socket has its read timeout cleared and belongs to the caller.
 */
package org.braretec.tunnelyP2p.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyP2p.util.Log;

public class UdpHolePuncher {
    private static final int PUNCH_TIMEOUT_MS = 5000;
    private static final int PUNCH_INTERVAL_MS = 100;
    private static final byte[] PUNCH_MESSAGE = "TUNNEL_PUNCH".getBytes();
    private static final byte[] PUNCH_RESPONSE = "TUNNEL_PUNCH_ACK".getBytes();

    private final int localPort;
    /**
     * Set by punchHole and shared with its two worker threads.
     */
    private DatagramSocket socket;

    public UdpHolePuncher(int localPort) {
        this.localPort = localPort;
    }

    
    public DatagramSocket punchHole(String remoteIP, int remotePort) throws IOException {
        InetAddress remoteAddress = InetAddress.getByName(remoteIP);
        socket = new DatagramSocket(localPort);
        // The short timeout wakes the receiver thread every 100 ms so it can see whether success
        // was set.
        socket.setSoTimeout(PUNCH_INTERVAL_MS);

        AtomicBoolean success = new AtomicBoolean(false);

        // Executor for concurrent punch attempts
        ExecutorService executor = Executors.newFixedThreadPool(2);

        try {
            // Start sender
            executor.submit(() -> sendPunches(remoteAddress, remotePort, success));

            // Start receiver
            executor.submit(() -> receivePunchResponse(success));

            // Wait for success or timeout
            long startTime = System.currentTimeMillis();
            // Checks every 50 ms for up to 5000 ms.
            while (!success.get() && (System.currentTimeMillis() - startTime) < PUNCH_TIMEOUT_MS) {
                Thread.sleep(50);
            }

            if (success.get()) {
                Log.d("[UDP Hole Punch] Success! Connected to " + remoteIP + ":" + remotePort);
                socket.setSoTimeout(0); // Remove timeout after successful connection
                return socket;
            } else {
                socket.close();
                socket = null;
                return null;
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (socket != null) {
                socket.close();
            }
            return null;
        } finally {
            // shutdownNow interrupts the sender's sleep; on failure the socket is already closed,
            // which also ends a receive still waiting.
            executor.shutdownNow();
        }
    }

    
    private boolean sendPunches(InetAddress remoteAddress, int remotePort, AtomicBoolean success) {
        try {
            DatagramPacket packet = new DatagramPacket(PUNCH_MESSAGE, PUNCH_MESSAGE.length, remoteAddress, remotePort);

            // Sends until the receiver thread sets success; any error, such as the socket closing,
            // ends the loop with false.
            while (!success.get()) {
                socket.send(packet);
                Thread.sleep(PUNCH_INTERVAL_MS);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    
    private boolean receivePunchResponse(AtomicBoolean success) {
        try {
            byte[] buffer = new byte[256];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (!success.get()) {
                try {
                    // A timeout here lands in the inner catch, and the loop checks success again.
                    socket.receive(packet);
                    byte[] received = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, received, 0, packet.getLength());

                    // Check if it's a punch message or response
                    if (matches(received, PUNCH_MESSAGE) || matches(received, PUNCH_RESPONSE)) {
                        // Send response
                        DatagramPacket response = new DatagramPacket(
                                PUNCH_RESPONSE,
                                PUNCH_RESPONSE.length,
                                packet.getAddress(),
                                packet.getPort()
                        );
                        socket.send(response);

                        success.set(true);
                        return true;
                    }
                } catch (SocketTimeoutException e) {
                    // Continue trying
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    
    private boolean matches(byte[] a, byte[] b) {
        // Lengths must match before the byte-by-byte check, so PUNCH_MESSAGE, a prefix of
        // PUNCH_RESPONSE, does not match it.
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    
    public static DatagramSocket waitForPunch(int localPort, long timeoutMs) throws IOException {
        DatagramSocket socket = new DatagramSocket(localPort);
        // Lets the loop check the deadline at least every 100 ms while no datagram arrives.
        socket.setSoTimeout(PUNCH_INTERVAL_MS);

        long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[256];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        try {
            while ((System.currentTimeMillis() - startTime) < timeoutMs) {
                try {
                    socket.receive(packet);
                    byte[] received = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, received, 0, packet.getLength());

                    // Only PUNCH_MESSAGE gets an answer; a PUNCH_RESPONSE or any other datagram is
                    // ignored and waiting goes on.
                    if (new String(received).equals(new String(PUNCH_MESSAGE))) {
                        // Send response
                        DatagramPacket response = new DatagramPacket(
                                PUNCH_RESPONSE,
                                PUNCH_RESPONSE.length,
                                packet.getAddress(),
                                packet.getPort()
                        );
                        socket.send(response);

                        Log.d("[UDP Hole Punch] Received punch from " + packet.getAddress() + ":" + packet.getPort());
                        socket.setSoTimeout(0);
                        return socket;
                    }
                } catch (SocketTimeoutException e) {
                    // Continue waiting
                }
            }
            socket.close();
            return null;
        } catch (Exception e) {
            socket.close();
            // The socket is closed before the error reaches the caller, so the port is freed.
            throw e;
        }
    }
}
