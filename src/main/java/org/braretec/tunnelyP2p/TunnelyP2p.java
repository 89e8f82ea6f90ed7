package org.braretec.tunnelyP2p;

import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Tunnely P2P - Cross-platform peer-to-peer tunneling for Minecraft
 * 
 * This mod enables P2P connections between Minecraft players without
 * requiring port forwarding.
 */
public final class TunnelyP2p {
    public static final String MOD_ID = "tunnelyp2p";
    
    /**
     * Common initialization code shared across all platforms
     */
    public static void init() {
        // Initialize cryptography
        CryptoManager.initialize();
        
        // Runs after crypto setup, so the ready message is logged only if initialize() returns
        // without throwing.
        Log.d("[TunnelyP2P] Initialized - P2P tunneling ready");
    }
    
    /**
     * Called when the mod is being shut down
     */
    public static void shutdown() {
        // Clean up active sessions
        TunnelManager.getInstance().stopAll();
    }
}
