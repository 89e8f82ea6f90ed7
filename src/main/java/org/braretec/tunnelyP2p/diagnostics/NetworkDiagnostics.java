/*
 * Builds a report of the host's network setup by asking NATTraversal for local and public IPv4 and
 * IPv6 addresses, running parallel STUN probes through StunClient, and then probing local sockets
 * for multicast, port binding and free ports. runDiagnostics fills one DiagnosticReport in a fixed
 * order, because later fields such as behindNAT depend on addresses found earlier, including any
 * address STUN supplies. The report then formats itself in toString and picks one piece of advice
 * in getRecommendation. testConnection is a separate one-shot TCP or UDP probe of a given host and
 * port.
 */
package org.braretec.tunnelyP2p.diagnostics;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.nat.NATTraversal;
import org.braretec.tunnelyP2p.nat.StunClient;

/**
 * Network diagnostics and troubleshooting tool for P2P connections.
 * Helps users understand their network configuration and identify issues.
 */
public class NetworkDiagnostics {
    
    /**
     * Plain mutable holder that runDiagnostics fills in. toString calls natType.getDescription()
     * only when behindNAT is true, so natType must be set whenever behindNAT is.
     */
    public static class DiagnosticReport {
        public String localIP;
        public String publicIP;
        public String localIPv6;
        public String publicIPv6;
        public boolean hasLocalNetwork;
        public boolean hasLocalIPv6;
        public boolean hasInternet;
        public boolean hasIPv6Internet;
        public boolean hasPublicIP;
        public boolean hasPublicIPv6;
        public boolean behindNAT;
        public NATTraversal.NATType natType;
        // STUN/Overall NAT analysis
        public boolean stunOk;
        public String mappedPublicIP;
        public int mappedPublicPort;
        public boolean stunMappingVaries;
        public boolean stunPortPreserving;
        public String natReason;
        public int stunSuccessful;
        public int stunTotal;
        public double stunReliability; // 0..1
        /**
         * Starts as an empty list, so toString's isEmpty check still works when STUN failed and
         * the list was never replaced.
         */
        public List<StunClient.Mapping> stunMappings = new ArrayList<>();
        public boolean upnpAvailable;
        public boolean firewallDetected;
        /**
         * Stays null until runDiagnostics sets it, in which case toString prints "null".
         */
        public List<Integer> availablePorts;
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Network Diagnostics ===\n");
            sb.append("Local IPv4: ").append(localIP).append("\n");
            sb.append("Public IPv4: ").append(publicIP != null ? publicIP : "Unknown").append("\n");
            sb.append("Local IPv6: ").append(localIPv6 != null ? localIPv6 : "Not available").append("\n");
            sb.append("Public IPv6: ").append(publicIPv6 != null ? publicIPv6 : "Not available").append("\n");
            sb.append("Internet (IPv4): ").append(hasInternet ? "✓ Connected" : "✗ No connection").append("\n");
            sb.append("Internet (IPv6): ").append(hasIPv6Internet ? "✓ Connected" : "✗ No connection").append("\n");
            if (hasPublicIPv6) {
                sb.append("⚡ IPv6 Available: NAT bypass possible!\n");
            }
            sb.append("NAT: ").append(behindNAT ? "✓ Behind NAT (" + natType.getDescription() + ")" : "✗ Direct").append("\n");
            // STUN details are printed only when probing succeeded and also produced a mapped
            // address; stunOk alone is not enough.
            if (stunOk && mappedPublicIP != null) {
                sb.append("STUN Mapping: ").append(mappedPublicIP).append(":").append(mappedPublicPort).append("\n");
                sb.append("Port-preserving: ").append(stunPortPreserving ? "Yes" : "No").append("\n");
                sb.append("Varies across servers: ").append(stunMappingVaries ? "Yes" : "No").append("\n");
                if (natReason != null) sb.append("NAT Reason: ").append(natReason).append("\n");
                sb.append("STUN Reachability: ").append(stunSuccessful).append("/").append(stunTotal)
                  .append(" (" ).append((int)(stunReliability*100)).append("%)\n");
                if (!stunMappings.isEmpty()) {
                    sb.append("All STUN mappings: ");
                    for (int i = 0; i < stunMappings.size(); i++) {
                        sb.append(stunMappings.get(i));
                        if (i + 1 < stunMappings.size()) sb.append(", ");
                    }
                    sb.append("\n");
                }
            }
            sb.append("UPnP: ").append(upnpAvailable ? "✓ Available" : "✗ Not available").append("\n");
            sb.append("Firewall: ").append(firewallDetected ? "⚠ Detected" : "✓ None detected").append("\n");
            sb.append("Available ports: ").append(availablePorts).append("\n");
            return sb.toString();
        }
        
        /**
         * Checks run in order and the first match wins. For example, behind NAT, no UPnP,
         * port-preserving, reliability 0.4: the check at 481 fails because the NAT is
         * port-preserving, and the result is the low-reachability message at 489.
         */
        public String getRecommendation() {
            if (!hasInternet) {
                return "No internet connection detected. Check your network settings.";
            }
            
            // A public IPv6 address avoids NAT entirely
            if (hasPublicIPv6) {
                return "✓ IPv6 available! Direct P2P connections will work without port forwarding or NAT traversal.";
            }
            
            // This is tested before behindNAT, so a symmetric NAT type gives this advice even when
            // behindNAT is false.
            if (natType == NATTraversal.NATType.SYMMETRIC) {
                return "Symmetric NAT detected. P2P punching is unlikely. Consider enabling IPv6 on your network, use UPnP/manual port forwarding, or use regular Tunnely with relay servers.";
            }
            
            if (behindNAT && !upnpAvailable && !stunPortPreserving) {
                return "Behind NAT without UPnP. Manual port forwarding required.";
            }

            if (behindNAT && stunPortPreserving) {
                // The bound is inclusive, so exactly half of the probes reaching STUN counts as
                // reachable.
                if (stunReliability >= 0.5) {
                    return "Behind NAT but port-preserving, and STUN reachable. UDP/TCP hole punching is likely to work.";
                } else {
                    return "Behind NAT but port-preserving. STUN reachability is low; punching may work but UPnP/manual forward is safer.";
                }
            }
            
            // Reached only when not behind NAT, or when behind NAT with UPnP available and no port
            // preservation.
            if (firewallDetected) {
                return "Firewall detected. May need to allow the application through firewall.";
            }
            
            return "Network configuration looks good for P2P connections.";
        }
    }
    
    /**
     * Runs a complete network diagnostic scan
     */
    public static DiagnosticReport runDiagnostics() {
        // Steps run in sequence and each one blocks; the connectivity check alone can take several
        // seconds when the hosts are unreachable.
        DiagnosticReport report = new DiagnosticReport();
        
        // Get local IP
        report.localIP = NATTraversal.getLocalIP();
        // Both a missing address and the loopback address count as having no local network.
        report.hasLocalNetwork = report.localIP != null && !report.localIP.equals("127.0.0.1");
        
        // Get local IPv6
        report.localIPv6 = NATTraversal.getLocalIPv6();
        report.hasLocalIPv6 = report.localIPv6 != null;
        
        // Check internet connectivity
        report.hasInternet = checkInternetConnectivity();
        
        // Check IPv6 connectivity
        report.hasIPv6Internet = NATTraversal.hasIPv6Connectivity();
        
        // Get public IP
        report.publicIP = NATTraversal.getPublicIP();
        report.hasPublicIP = report.publicIP != null;
        
        // Get public IPv6
        if (report.hasIPv6Internet) {
            report.publicIPv6 = NATTraversal.getPublicIPv6();
            report.hasPublicIPv6 = report.publicIPv6 != null;
        }
        
        // STUN/parallel NAT probing (if available)
        try {
            // Any Throwable thrown by the STUN probing is swallowed. The report then keeps its
            // defaults (stunOk false, natType null, empty mappings), and the fallback below fills
            // natType.
            StunClient.NatDiagnosis diag = StunClient.diagnoseParallel();
            if (diag != null) {
                // Map to our report
                report.natType = diag.type;
                if (diag.mapping != null) {
                    report.mappedPublicIP = diag.mapping.publicIP;
                    report.mappedPublicPort = diag.mapping.publicPort;
                    // If no public IP was found yet, adopt the STUN-derived one
                    if (!report.hasPublicIP && report.mappedPublicIP != null) {
                        report.publicIP = report.mappedPublicIP;
                        report.hasPublicIP = true;
                    }
                }
                report.stunMappingVaries = diag.mappingVariesAcrossServers;
                report.stunPortPreserving = diag.portPreserving;
                report.natReason = diag.reason;
                // Set whenever a diagnosis came back, even without a mapping; toString also checks
                // mappedPublicIP before printing STUN lines.
                report.stunOk = true;
                report.stunSuccessful = diag.successfulProbes;
                report.stunTotal = diag.totalProbes;
                report.stunReliability = diag.getReliabilityScore();
                if (diag.allMappings != null) {
                    // Copied into a new list, so the report does not share the diagnosis's list.
                    report.stunMappings = new ArrayList<>(diag.allMappings);
                }
            }
        } catch (Throwable ignored) {
        }

        // If STUN gave no NAT type, fall back to NATTraversal's detection
        if (report.natType == null) {
            report.natType = NATTraversal.detectNATType();
        }
        report.behindNAT = report.hasPublicIP && report.hasLocalNetwork && !report.publicIP.equals(report.localIP);
        
        // Check UPnP availability
        report.upnpAvailable = checkUPnPAvailability();
        
        // Check firewall (simplified check)
        report.firewallDetected = checkFirewall();
        
        // Find available ports
        report.availablePorts = findAvailablePorts(25565, 25600);
        
        return report;
    }
    
    /**
     * Checks if we have internet connectivity
     */
    private static boolean checkInternetConnectivity() {
        // Try to reach a reliable external host, as named by the config
        String[] testHosts = TunnelConfig.getInstance().connectivityCheckHosts;
        
        // The first host that resolves and either accepts or refuses the connection makes the
        // check true. A failed lookup or a timeout raises an IOException and moves on to the next
        // host; an empty host list gives false.
        for (String host : testHosts) {
            try {
                InetAddress address = InetAddress.getByName(host);
                // A TCP connect to the DNS port these hosts serve, which needs no privileges as
                // a ping does; a refusal is an answer too. It waits up to 3 s per host, so with no
                // connection the check takes up to about 9 s.
                try (Socket probe = new Socket()) {
                    probe.connect(new InetSocketAddress(address, 53), 3000);
                } catch (ConnectException refused) {
                    // The host answered
                }
                return true;
            } catch (IOException e) {
                // Try the next host
            }
        }
        return false;
    }
    
    /**
     * Checks if UPnP is available
     */
    private static boolean checkUPnPAvailability() {
        // A true result only means a multicast socket could be opened on an ephemeral port; no
        // discovery message is sent.
        try {
            // Simplified check - try to create a UPnP discovery socket
            MulticastSocket socket = new MulticastSocket();
            socket.setSoTimeout(1000);
            socket.close();
            // If we can create multicast socket, UPnP is possibly available
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Simple firewall detection
     */
    private static boolean checkFirewall() {
        // Binding port 0 asks the system for any free port; false is returned when that bind
        // succeeds.
        try {
            // Try to bind to a random port
            ServerSocket socket = new ServerSocket(0);
            socket.close();
            return false; // No firewall blocking
        } catch (IOException e) {
            return true; // Firewall likely blocking
        }
    }
    
    /**
     * Finds available ports in a range
     */
    private static List<Integer> findAvailablePorts(int startPort, int endPort) {
        List<Integer> available = new ArrayList<>();
        
        // Stops at the end of the range or once five ports are found, whichever comes first.
        for (int port = startPort; port <= endPort && available.size() < 5; port++) {
            if (isPortAvailable(port)) {
                available.add(port);
            }
        }
        
        return available;
    }
    
    /**
     * Checks if a port is available
     */
    private static boolean isPortAvailable(int port) {
        // Binds the port and releases it at once, so the result holds only for the moment of the
        // check; any bind failure, such as the port being in use, gives false.
        try {
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Tests connection to a specific host
     */
    public static ConnectionTestResult testConnection(String host, int port, boolean useTCP) {
        ConnectionTestResult result = new ConnectionTestResult();
        result.host = host;
        result.port = port;
        result.protocol = useTCP ? "TCP" : "UDP";
        
        // Latency is measured from here, so it includes host name resolution as well as the
        // connect or round trip.
        long startTime = System.currentTimeMillis();
        
        try {
            if (useTCP) {
                try (Socket socket = new Socket()) {
                    // Success once the TCP handshake completes within 5000 ms; the socket is
                    // closed right away and no data is sent.
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    result.success = true;
                    result.latency = System.currentTimeMillis() - startTime;
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(5000);
                    
                    // Send ping
                    byte[] sendData = "PING".getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(
                        sendData, sendData.length, InetAddress.getByName(host), port
                    );
                    socket.send(sendPacket);
                    
                    // Try to receive response
                    byte[] receiveData = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    // Any datagram arriving within 5 s counts as success, whatever its content or
                    // sender; a timeout throws SocketTimeoutException, which the catch below
                    // records as a failure.
                    socket.receive(receivePacket);
                    
                    result.success = true;
                    result.latency = System.currentTimeMillis() - startTime;
                }
            }
        } catch (IOException e) {
            // On failure, latency stays 0 and error holds the exception message, which may be
            // null.
            result.success = false;
            result.error = e.getMessage();
        }
        
        return result;
    }
    
    /**
     * Outcome of one testConnection call; toString prints the latency on success and the error on
     * failure.
     */
    public static class ConnectionTestResult {
        public String host;
        public int port;
        public String protocol;
        public boolean success;
        public long latency;
        public String error;
        
        @Override
        public String toString() {
            if (success) {
                return String.format("%s connection to %s:%d successful (latency: %dms)", 
                    protocol, host, port, latency);
            } else {
                return String.format("%s connection to %s:%d failed: %s", 
                    protocol, host, port, error);
            }
        }
    }
}
