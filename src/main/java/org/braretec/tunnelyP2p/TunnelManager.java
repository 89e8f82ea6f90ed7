package org.braretec.tunnelyP2p;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.braretec.tunnelyP2p.connection.LocalProxy;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.connection.TunnelServer;

/**
 * Main manager for Tunnely P2P sessions
 */
public class TunnelManager {
    /**
     * Lazily created under the class lock in getInstance; at most one host server and one client
     * proxy exist per process.
     */
    private static TunnelManager instance;
    
    private TunnelServer activeServer;
    private LocalProxy activeProxy;
    
    private TunnelManager() {
    }
    
    public static synchronized TunnelManager getInstance() {
        if (instance == null) {
            instance = new TunnelManager();
        }
        return instance;
    }
    
    /**
     * Start hosting a tunnel session
     */
    public synchronized String createHostSession(int bindPort, String minecraftHost, int minecraftPort, 
                                                 int maxPeers, long ttlSeconds) throws Exception {
        // Hosting and connecting are mutually exclusive: at most one of activeServer and
        // activeProxy is non-null at a time.
        if (activeServer != null) {
            throw new IllegalStateException("Host session already active. Stop it first.");
        }
        
        // A proxy whose host connection is gone counts as no client session and is cleared.
        if (activeProxy != null && !activeProxy.isConnected()) {
            disconnect();
        }
        if (activeProxy != null) {
            throw new IllegalStateException("Client session already active. Cannot host and connect simultaneously.");
        }
        
        activeServer = new TunnelServer(bindPort, minecraftHost, minecraftPort, maxPeers, ttlSeconds);
        
        // On a failed start the server is closed and the field cleared before rethrowing, so a
        // later createHostSession call is not blocked by a dead host.
        try {
            activeServer.start();
        } catch (Exception e) {
            activeServer.close();
            activeServer = null;
            throw e;
        }
        
        // The token comes from the running server, so it is read only after start() returns.
        return activeServer.getConnectionToken();
    }
    
    /**
     * Connect to a host as a client
     */
    public synchronized void connectToHost(String token, int localPort, UUID playerUUID, String playerName) 
                                          throws Exception {
        if (activeProxy != null && !activeProxy.isConnected()) {
            disconnect();
        }
        if (activeProxy != null) {
            throw new IllegalStateException("Already connected to a host. Disconnect first.");
        }
        
        if (activeServer != null) {
            throw new IllegalStateException("Host session active. Cannot connect while hosting.");
        }
        
        activeProxy = new LocalProxy(localPort, token, playerUUID, playerName);
        
        // On a failed start the proxy is closed and the field cleared before rethrowing, so a
        // later connectToHost call is not blocked by a dead proxy.
        try {
            activeProxy.start();
        } catch (Exception e) {
            try {
                activeProxy.close();
            } catch (Exception cleanupEx) {
                // Ignore cleanup errors
            }
            activeProxy = null;
            throw e;
        }
    }
    
    /**
     * Stop host session
     */
    public synchronized void stopHostSession() {
        if (activeServer != null) {
            activeServer.close();
            activeServer = null;
        }
    }
    
    /**
     * Disconnect from host
     */
    public synchronized void disconnect() {
        if (activeProxy != null) {
            activeProxy.close();
            activeProxy = null;
        }
    }
    
    /**
     * Stop all sessions
     */
    public synchronized void stopAll() {
        // Both stops are null-safe, so this is fine to call with no session or with either kind
        // active.
        stopHostSession();
        disconnect();
    }
    
    /**
     * Check if hosting
     */
    public boolean isHosting() {
        // Not synchronized: the field is read without the lock, and a non-null server that has
        // stopped still reports false.
        return activeServer != null && activeServer.isRunning();
    }
    
    /**
     * Check if connected as client
     */
    public boolean isConnected() {
        return activeProxy != null && activeProxy.isConnected();
    }
    
    /**
     * Get active server
     */
    public TunnelServer getActiveServer() {
        return activeServer;
    }
    
    /**
     * Get active proxy
     */
    public LocalProxy getActiveProxy() {
        return activeProxy;
    }
    
    /**
     * Get connected peers (for host)
     */
    public Collection<PeerConnection> getConnectedPeers() {
        if (activeServer != null) {
            return activeServer.getConnectedPeers();
        }
        return Collections.emptyList();
    }
    
    /**
     * Get session status summary
     */
    public SessionStatus getStatus() {
        SessionStatus status = new SessionStatus();
        // Read once, so a session stopped on another thread meanwhile cannot leave a null here.
        TunnelServer server = activeServer;
        LocalProxy proxy = activeProxy;
        
        // Host takes precedence; the client branch is checked only when not hosting, matching the
        // exclusivity rule.
        if (server != null && server.isRunning()) {
            status.mode = "host";
            status.active = true;
            status.peerCount = server.getConnectedPeers().size();
        } else if (proxy != null && proxy.isConnected()) {
            status.mode = "client";
            status.active = true;
            status.localPort = proxy.getLocalPort();
            
            PeerConnection peer = proxy.getPeerConnection();
            // The proxy may be connected before a peer connection exists; hostName and byte
            // counters then keep their defaults of null and zero.
            if (peer != null) {
                status.hostName = peer.getPeerName();
                status.bytesSent = peer.getBytesSent();
                status.bytesReceived = peer.getBytesReceived();
            }
        } else {
            status.mode = "inactive";
            status.active = false;
        }
        
        return status;
    }
    
    /**
     * Session status data class
     */
    public static class SessionStatus {
        public String mode;
        public boolean active;
        public int peerCount;
        public int localPort;
        public String hostName;
        public long bytesSent;
        public long bytesReceived;
    }
}
