/*
 * Finds a working path to a peer from the NAT details in a connection token. It tries direct TCP
 * to each advertised address, then UDP hole punching, then TCP hole punching, and returns the
 * first socket that connects. Each failed attempt adds lines to a log, and that log becomes the
 * error text of the failure result when nothing succeeds. A result carries a TCP socket, a UDP
 * socket or an error, and a failure always reports the FALLBACK strategy. The helper methods turn
 * connect errors into null so the sequence can move on to the next option.
 */
package org.braretec.tunnelyP2p.connection;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyP2p.nat.TcpHolePuncher;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.udp.UdpHolePuncher;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Strategy for establishing connections with fallback support.
 * Tries multiple methods in sequence until one succeeds.
 */
public class ConnectionStrategy {
    
    /**
     * FALLBACK is never attempted as a method. It only labels failure results.
     */
    public enum Strategy {
        DIRECT_TCP_PUBLIC("Direct TCP to public IP/port"),
        DIRECT_TCP_LOCAL("Direct TCP to local IP/port (LAN)"),
        UDP_HOLE_PUNCH("UDP hole punching"),
        TCP_HOLE_PUNCH("TCP hole punching"),
        FALLBACK("Manual configuration required");
        
        private final String description;
        
        Strategy(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Result of connection attempt.
     */
    public static class ConnectionResult {
        /**
         * Each factory method sets exactly one of tcpSocket, udpSocket or error; the other two
         * stay null.
         */
        public final boolean success;
        public final Strategy strategy;
        public final Socket tcpSocket;
        public final DatagramSocket udpSocket;
        public final String error;
        
        private ConnectionResult(boolean success, Strategy strategy, Socket tcpSocket, 
                                DatagramSocket udpSocket, String error) {
            this.success = success;
            this.strategy = strategy;
            this.tcpSocket = tcpSocket;
            this.udpSocket = udpSocket;
            this.error = error;
        }
        
        public static ConnectionResult success(Strategy strategy, Socket socket) {
            return new ConnectionResult(true, strategy, socket, null, null);
        }
        
        public static ConnectionResult successUdp(Strategy strategy, DatagramSocket socket) {
            return new ConnectionResult(true, strategy, null, socket, null);
        }
        
        public static ConnectionResult failure(String error) {
            return new ConnectionResult(false, Strategy.FALLBACK, null, null, error);
        }
        
        /**
         * Callers use this and isUdp to tell the transport apart. Both return false on a failure
         * result.
         */
        public boolean isTcp() {
            return tcpSocket != null;
        }
        
        public boolean isUdp() {
            return udpSocket != null;
        }
    }
    
    /**
     * Attempt to connect using NAT traversal strategies.
     * 
     * Tries in order:
     * 1. Direct TCP to public IPv6 (if available)
     * 2. Direct TCP to local IPv6 (if on same LAN)
     * 3. Direct TCP to public IPv4
     * 4. Direct TCP to local IPv4 (if on same LAN)
     * 5. UDP hole punching
     * 6. TCP hole punching
     * 7. Fallback failure
     * 
     * @param token Connection token with peer's NAT info
     * @param localUdpPort Local UDP port to use
     * @return ConnectionResult with socket or error
     */
    public static ConnectionResult connect(ConnectionToken token, int localUdpPort) {
        // Only failed attempts and their reasons are collected here. A success returns at once and
        // discards the log.
        List<String> attemptLog = new ArrayList<>();
        ConnectionToken.NATInfo natInfo = token.getNatInfo();
        
        // Strategy 1: Direct TCP to public IPv6
        if (natInfo.hasPublicIPv6Endpoint()) {
            attemptLog.add("Trying direct TCP to IPv6 [" + natInfo.getPublicIPv6() + "]:" + natInfo.getPublicPortv6());
            // Success over public IPv6 and over public IPv4 both report DIRECT_TCP_PUBLIC, so the
            // strategy alone does not reveal the address family.
            Socket socket = tryDirectTcp(natInfo.getPublicIPv6(), natInfo.getPublicPortv6());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to public IPv6 (NAT-free!)");
                return ConnectionResult.success(Strategy.DIRECT_TCP_PUBLIC, socket);
            }
            // tryDirectTcp only returns null on error, so this fixed text is recorded whatever the
            // actual cause was.
            attemptLog.add("  Failed: connection refused or timeout");
        }
        
        // Strategy 2: Direct TCP to local IPv6 (LAN scenario)
        if (natInfo.hasLocalIPv6Endpoint()) {
            attemptLog.add("Trying direct TCP to local IPv6 [" + natInfo.getLocalIPv6() + "]:" + natInfo.getLocalPortv6());
            // Local endpoints are tried only after the public IPv6 attempt, and a success reports
            // DIRECT_TCP_LOCAL.
            Socket socket = tryDirectTcp(natInfo.getLocalIPv6(), natInfo.getLocalPortv6());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to local IPv6 (LAN)");
                return ConnectionResult.success(Strategy.DIRECT_TCP_LOCAL, socket);
            }
            attemptLog.add("  Failed: not on same local network");
        }
        
        // Strategy 3: Direct TCP to public IPv4
        if (natInfo.hasPublicEndpoint()) {
            attemptLog.add("Trying direct TCP to " + natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
            Socket socket = tryDirectTcp(natInfo.getPublicIP(), natInfo.getPublicPort());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to public IPv4");
                return ConnectionResult.success(Strategy.DIRECT_TCP_PUBLIC, socket);
            }
            attemptLog.add("  Failed: connection refused or timeout");
        }
        
        // Strategy 4: Direct TCP to local IPv4 (LAN scenario)
        if (natInfo.hasLocalEndpoint()) {
            attemptLog.add("Trying direct TCP to local " + natInfo.getLocalIP() + ":" + natInfo.getLocalPort());
            Socket socket = tryDirectTcp(natInfo.getLocalIP(), natInfo.getLocalPort());
            if (socket != null) {
                Log.d("[Connection] Success via direct TCP to local IPv4 (LAN)");
                return ConnectionResult.success(Strategy.DIRECT_TCP_LOCAL, socket);
            }
            attemptLog.add("  Failed: not on same local network");
        }
        
        // Strategy 5: UDP hole punching on each advertised UDP port
        if (natInfo.hasPublicEndpoint() && !natInfo.getUdpPorts().isEmpty()) {
            // Each advertised UDP port is tried in list order against the public IPv4 address,
            // using the same local port each time, and the first port that punches through wins.
            // Example: with ports [A, B] where A fails, the log gains two lines for A before B is
            // tried.
            for (int udpPort : natInfo.getUdpPorts()) {
                attemptLog.add("Trying UDP hole punch to " + natInfo.getPublicIP() + ":" + udpPort);
                // tryUdpHolePunch creates a new UdpHolePuncher for each port.
                DatagramSocket udpSocket = tryUdpHolePunch(localUdpPort, natInfo.getPublicIP(), udpPort);
                if (udpSocket != null) {
                    Log.d("[Connection] Success via UDP hole punching");
                    return ConnectionResult.successUdp(Strategy.UDP_HOLE_PUNCH, udpSocket);
                }
                attemptLog.add("  Failed: NAT type incompatible");
            }
        }
        
        // Strategy 6: TCP hole punching
        if (natInfo.hasPublicEndpoint()) {
            attemptLog.add("Trying TCP hole punch to " + natInfo.getPublicIP() + ":" + natInfo.getPublicPort());
            // The peer's public port is passed both as the local port and as the remote port.
            Socket socket = tryTcpHolePunch(natInfo.getPublicPort(), natInfo.getPublicIP(), natInfo.getPublicPort());
            if (socket != null) {
                Log.d("[Connection] Success via TCP hole punching");
                return ConnectionResult.success(Strategy.TCP_HOLE_PUNCH, socket);
            }
            attemptLog.add("  Failed: NAT type incompatible");
        }
        
        // All strategies failed
        String errorMsg = "All connection strategies failed:\n" + String.join("\n", attemptLog);
        Log.e(errorMsg);
        return ConnectionResult.failure(errorMsg);
    }
    
    private static Socket tryDirectTcp(String host, int port) {
        try {
            Socket socket = new Socket();
            // Waits up to 5000 ms for the connection. Any IOException, such as a refusal, a
            // timeout or an unreachable host, yields null.
            socket.connect(new InetSocketAddress(host, port), 5000);
            return socket;
        } catch (IOException e) {
            return null;
        }
    }
    
    private static DatagramSocket tryUdpHolePunch(int localPort, String remoteIP, int remotePort) {
        try {
            // An IOException from creating the puncher or from punching becomes null, and a null
            // from punchHole also passes through as a failure.
            UdpHolePuncher puncher = new UdpHolePuncher(localPort);
            return puncher.punchHole(remoteIP, remotePort);
        } catch (IOException e) {
            return null;
        }
    }
    
    private static Socket tryTcpHolePunch(int localPort, String remoteIP, int remotePort) {
        // There is no exception handling here. connect treats a null return from
        // TcpHolePuncher.punchHole as a failure.
        return TcpHolePuncher.punchHole(localPort, remoteIP, remotePort);
    }
}
