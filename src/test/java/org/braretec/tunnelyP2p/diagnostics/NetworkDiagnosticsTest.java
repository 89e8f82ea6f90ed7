/*
 * Tests NetworkDiagnostics.testConnection against loopback TCP and UDP endpoints and a port with
 * no listener. It also checks which message DiagnosticReport.getRecommendation picks. The second
 * test sets report fields one at a time, and each assertion shows the newest field overriding the
 * previous message, so the order of the statements follows the order in which the conditions
 * outrank each other.
 */
package org.braretec.tunnelyP2p.diagnostics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.junit.jupiter.api.Test;

class NetworkDiagnosticsTest {
    @Test
    void testConnectionOverTcpAndUdp() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A one-shot responder waits for a single datagram and sends "PONG" back to its
            // sender. Errors are ignored because closing the socket at the end of the try makes
            // receive throw.
            Thread pong = new Thread(() -> {
                try {
                    // A probe longer than 64 bytes is cut to fit this buffer.
                    DatagramPacket ping = new DatagramPacket(new byte[64], 64);
                    udp.receive(ping);
                    udp.send(new DatagramPacket("PONG".getBytes(), 4, ping.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            pong.start();
            NetworkDiagnostics.ConnectionTestResult tcpResult = NetworkDiagnostics.testConnection("127.0.0.1", tcp.getLocalPort(), true);
            // The result's text is passed as the failure message, so a failed run shows what the
            // diagnostics reported.
            assertTrue(tcpResult.success && tcpResult.toString().startsWith("TCP connection to 127.0.0.1:"), tcpResult.toString());
            NetworkDiagnostics.ConnectionTestResult udpResult = NetworkDiagnostics.testConnection("127.0.0.1", udp.getLocalPort(), false);
            assertTrue(udpResult.success && "UDP".equals(udpResult.protocol), udpResult.toString());
        }
        // Nothing listens on a free port, so the TCP test must report failure.
        NetworkDiagnostics.ConnectionTestResult refused = NetworkDiagnostics.testConnection("127.0.0.1", TestSupport.freePort(), true);
        assertFalse(refused.success);
        assertTrue(refused.toString().contains("failed"), refused.toString());
    }

    @Test
    void recommendationRulesInOrder() {
        NetworkDiagnostics.DiagnosticReport report = new NetworkDiagnostics.DiagnosticReport();
        // A new report has hasInternet false, which outranks every other rule.
        assertTrue(report.getRecommendation().startsWith("No internet connection"));
        report.hasInternet = true;
        assertTrue(report.getRecommendation().startsWith("Network configuration looks good"));
        report.firewallDetected = true;
        assertTrue(report.getRecommendation().startsWith("Firewall detected"));
        report.behindNAT = true;
        // With port preservation on, reliability 0.5 gives the hopeful message and 0.4 gives the
        // low-reachability warning, so the threshold lies between those values.
        report.stunPortPreserving = true;
        report.stunReliability = 0.5;
        assertTrue(report.getRecommendation().contains("hole punching is likely to work"));
        report.stunReliability = 0.4;
        assertTrue(report.getRecommendation().contains("STUN reachability is low"));
        report.stunPortPreserving = false;
        // With port preservation off, the message falls back to the no-UPnP advice even though
        // reliability is still 0.4.
        assertTrue(report.getRecommendation().startsWith("Behind NAT without UPnP"));
        report.natType = NATTraversal.NATType.SYMMETRIC;
        // A symmetric NAT type outranks the STUN-based messages.
        assertTrue(report.getRecommendation().startsWith("Symmetric NAT detected"));
        report.hasPublicIPv6 = true;
        // Public IPv6 outranks every condition set before it.
        assertTrue(report.getRecommendation().startsWith("✓ IPv6 available!"));
    }
}
