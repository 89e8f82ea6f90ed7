package org.braretec.tunnelyP2p.token;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shareable connection token containing host connection info (metadata only)
 */
public class ConnectionToken {

    /**
     * Always written into tokens as "v"; TokenCodec.decode rejects any other version.
     */
    static final int PROTOCOL_VERSION = 1;

    private final int protocolVersion;
    private final UUID sessionId;
    /**
     * The arrays passed in and returned by the getters are the same instances, so a caller that
     * mutates them changes the token.
     */
    private final byte[] hostPublicKey;
    private final NATInfo natInfo;
    /**
     * Seconds, not milliseconds: isExpired and getRemainingSeconds divide the current time by 1000
     * before comparing against this.
     */
    private final long timestamp;          // Unix timestamp (seconds)
    private final long ttlSeconds;
    private final UUID hostPlayerUUID;
    private final String hostPlayerName;
    private final byte[] signature;

    public ConnectionToken(
        UUID sessionId,
        byte[] hostPublicKey,
        NATInfo natInfo,
        long timestamp,
        long ttlSeconds,
        UUID hostPlayerUUID,
        String hostPlayerName,
        byte[] signature
    ) {
        // Version is fixed by this class and not taken from the caller, so a decoded token carries
        // the constant even though decode read the "v" field.
        this.protocolVersion = PROTOCOL_VERSION;
        this.sessionId = sessionId;
        this.hostPublicKey = hostPublicKey;
        this.natInfo = natInfo;
        this.timestamp = timestamp;
        this.ttlSeconds = ttlSeconds;
        this.hostPlayerUUID = hostPlayerUUID;
        this.hostPlayerName = hostPlayerName;
        this.signature = signature;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public byte[] getHostPublicKey() {
        return hostPublicKey;
    }

    public NATInfo getNatInfo() {
        return natInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTtlSeconds() {
        return ttlSeconds;
    }

    public UUID getHostPlayerUUID() {
        return hostPlayerUUID;
    }

    public String getHostPlayerName() {
        return hostPlayerName;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Check if token has expired
     */
    public boolean isExpired() {
        long currentTime = System.currentTimeMillis() / 1000;
        // Strict comparison: the token is still valid during the exact second timestamp +
        // ttlSeconds. With ts=1000 and ttl=300 it expires at 1301.
        return currentTime > timestamp + ttlSeconds;
    }

    /**
     * Get remaining TTL in seconds
     */
    public long getRemainingSeconds() {
        long currentTime = System.currentTimeMillis() / 1000;
        long expiryTime = timestamp + ttlSeconds;
        // Clamped so an expired token reports 0 rather than a negative count; with ts=1000,
        // ttl=300 and now=1250 this gives 50.
        return Math.max(0, expiryTime - currentTime);
    }

    /**
     * NAT and network information for connection establishment
     *
     * Supports both IPv4 and IPv6:
     * - IPv4: publicIP, publicPort, localIP, localPort
     * - IPv6: publicIPv6, publicPortv6, localIPv6, localPortv6
     */
    public static class NATInfo {
        private final String publicIP;        // Public IPv4 (e.g., "203.0.113.45")
        private final Integer publicPort;     // Public port
        private final String localIP;         // Local IPv4 (e.g., "10.13.70.1")
        private final Integer localPort;      // Local port

        // IPv6 addresses (optional)
        private final String publicIPv6;      // Public IPv6 (e.g., "2001:db8::1")
        private final Integer publicPortv6;   // Public IPv6 port
        private final String localIPv6;       // Local IPv6 (e.g., "fe80::1")
        private final Integer localPortv6;    // Local IPv6 port

        private final boolean upnpSuccess;
        /**
         * Always non-null: the constructor substitutes an empty list for null, and getUdpPorts
         * hands out copies so callers cannot alter it.
         */
        private final List<Integer> udpPorts;

        public NATInfo(
            String publicIP,
            Integer publicPort,
            String localIP,
            Integer localPort,
            boolean upnpSuccess,
            List<Integer> udpPorts
        ) {
            // The IPv4-only form leaves all four IPv6 fields null, so hasIPv6 is false for such
            // instances.
            this(publicIP, publicPort, localIP, localPort, null, null, null, null, upnpSuccess, udpPorts);
        }

        public NATInfo(
            String publicIP,
            Integer publicPort,
            String localIP,
            Integer localPort,
            String publicIPv6,
            Integer publicPortv6,
            String localIPv6,
            Integer localPortv6,
            boolean upnpSuccess,
            List<Integer> udpPorts
        ) {
            this.publicIP = publicIP;
            this.publicPort = publicPort;
            this.localIP = localIP;
            this.localPort = localPort;
            this.publicIPv6 = publicIPv6;
            this.publicPortv6 = publicPortv6;
            this.localIPv6 = localIPv6;
            this.localPortv6 = localPortv6;
            this.upnpSuccess = upnpSuccess;
            // Copied so later changes to the caller's list do not leak into this instance.
            this.udpPorts = udpPorts != null ? new ArrayList<>(udpPorts) : new ArrayList<>();
        }

        public String getPublicIP() {
            return publicIP;
        }

        public Integer getPublicPort() {
            return publicPort;
        }

        public String getLocalIP() {
            return localIP;
        }

        public Integer getLocalPort() {
            return localPort;
        }

        public String getPublicIPv6() {
            return publicIPv6;
        }

        public Integer getPublicPortv6() {
            return publicPortv6;
        }

        public String getLocalIPv6() {
            return localIPv6;
        }

        public Integer getLocalPortv6() {
            return localPortv6;
        }

        public boolean isUpnpSuccess() {
            return upnpSuccess;
        }

        public List<Integer> getUdpPorts() {
            return new ArrayList<>(udpPorts);
        }

        /**
         * Check if we have a complete public IPv4 endpoint
         *
         * @return true if both public IPv4 address and port are available
         */
        public boolean hasPublicEndpoint() {
            // An address without a port, or the reverse, does not count as an endpoint; both come
            // from separate optional JSON keys and may arrive independently.
            return publicIP != null && publicPort != null;
        }

        /**
         * Check if we have a complete local endpoint
         */
        public boolean hasLocalEndpoint() {
            return localIP != null && localPort != null;
        }

        /**
         * Check if we have a complete IPv6 public endpoint
         */
        public boolean hasPublicIPv6Endpoint() {
            return publicIPv6 != null && publicPortv6 != null;
        }

        /**
         * Check if we have a complete local IPv6 endpoint
         */
        public boolean hasLocalIPv6Endpoint() {
            return localIPv6 != null && localPortv6 != null;
        }

        /**
         * Check if token has any IPv6 connectivity
         */
        public boolean hasIPv6() {
            // Unlike the endpoint checks this needs only an address, so it can be true while both
            // IPv6 endpoint checks are false.
            return publicIPv6 != null || localIPv6 != null;
        }
    }
}
