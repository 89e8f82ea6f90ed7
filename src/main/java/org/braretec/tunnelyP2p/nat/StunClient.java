/*
 * Discovers this host's public address and port by sending STUN Binding requests over UDP and
 * reading the mapped address from the reply, then builds a rough NAT classification from several
 * such replies. queryWithRetry performs each exchange and hands the raw reply to parseResponse;
 * getPublicIP, getPublicIPv6, diagnose and the reachability checks all go through it.
 * diagnoseInternal probes a fixed server list from one socket, either in order or from a thread
 * pool, then probes again from a second socket, and turns the collected Mapping values into a
 * NatDiagnosis. Failures are logged and reported as null or as an UNKNOWN type rather than thrown.
 */
package org.braretec.tunnelyP2p.nat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class StunClient {
    private static final Logger LOG = Logger.getLogger(StunClient.class.getName());

    /**
     * Message types of the Binding request and its success response, written and compared as
     * unsigned 16-bit values in the message header.
     */
    private static final int STUN_BINDING_REQUEST = 0x0001;
    private static final int STUN_BINDING_SUCCESS = 0x0101;

    /**
     * Attribute type codes; XOR_MAPPED_ADDRESS and MAPPED_ADDRESS are the two that parseResponse
     * decodes.
     */
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;
    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    private static final int ATTR_RESPONSE_ORIGIN = 0x802B;
    private static final int ATTR_OTHER_ADDRESS = 0x802C;

    /**
     * Written at bytes 4–7 of every request header. Its top 16 bits (0x2112) unmask the port, and
     * its four bytes (0x21, 0x12, 0xA4, 0x42) unmask an IPv4 address in XOR_MAPPED_ADDRESS.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;

    /**
     * Per-attempt receive timeout and attempt count used by the convenience lookups and by
     * diagnosis; PARALLEL_QUERY_TIMEOUT_MS caps how long diagnoseParallel waits for its pool.
     */
    private static final int DEFAULT_TIMEOUT_MS = 2000;
    private static final int DEFAULT_RETRIES = 2;
    private static final int PARALLEL_QUERY_TIMEOUT_MS = 5000;

    private StunClient() {
    }

    /**
     * Public mapping result from STUN query.
     */
    public static class Mapping {
        /**
         * Address text as parseResponse decodes it: dotted IPv4, or eight colon-separated hex
         * groups for IPv6 with no zero compression, e.g. 2001:db8:0:0:0:0:0:1.
         */
        public final String publicIP;
        public final int publicPort;
        /**
         * "host:port" of the server that was asked, set by queryWithRetry; it is null for mappings
         * that come straight out of parseResponse, and it is left out of equals and hashCode.
         */
        public final String responseOrigin;

        public Mapping(String ip, int port) {
            this(ip, port, null);
        }

        public Mapping(String ip, int port, String origin) {
            this.publicIP = ip;
            this.publicPort = port;
            this.responseOrigin = origin;
        }

        @Override
        public String toString() {
            return publicIP + ":" + publicPort +
                   (responseOrigin != null ? " (via " + responseOrigin + ")" : "");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Mapping m)) return false;
            // Two mappings are equal when IP and port match, whichever server reported them;
            // diagnoseInternal uses inequality to detect a destination-dependent mapping. A null
            // publicIP never compares equal.
            return publicPort == m.publicPort &&
                   publicIP != null && publicIP.equals(m.publicIP);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals and ignores responseOrigin, so equal mappings
            // hash alike.
            return publicIP.hashCode() * 31 + publicPort;
        }
    }

    /**
     * Detailed NAT diagnosis result.
     */
    public static class NatDiagnosis {
        public final NATTraversal.NATType type;
        public final Mapping mapping;
        /**
         * True only in the SYMMETRIC result, where probes from the first socket returned differing
         * mappings.
         */
        public final boolean mappingVariesAcrossServers;
        /**
         * True when the public port equals the first socket's local port; the NONE result also
         * sets it to true.
         */
        public final boolean portPreserving;
        public final String reason;

        /**
         * Each successful mapping from the first socket, in server order. The second-socket probe
         * counts towards successfulProbes but is not added here.
         */
        public final List<Mapping> allMappings;
        public final int successfulProbes;
        public final int totalProbes;

        public NatDiagnosis(NATTraversal.NATType type, Mapping mapping,
                           boolean mappingVariesAcrossServers, boolean portPreserving,
                           String reason) {
            this(type, mapping, mappingVariesAcrossServers, portPreserving, reason, null, 0, 0);
        }

        public NatDiagnosis(NATTraversal.NATType type, Mapping mapping,
                           boolean mappingVariesAcrossServers, boolean portPreserving,
                           String reason, List<Mapping> allMappings,
                           int successfulProbes, int totalProbes) {
            this.type = type;
            this.mapping = mapping;
            this.mappingVariesAcrossServers = mappingVariesAcrossServers;
            this.portPreserving = portPreserving;
            this.reason = reason;
            // Never null, so callers can iterate without a check; the five-argument constructor
            // relies on this.
            this.allMappings = allMappings != null ? allMappings : new ArrayList<>();
            this.successfulProbes = successfulProbes;
            this.totalProbes = totalProbes;
        }

        /**
         * Fraction of probes that answered. For example, 4 of 5 first-socket probes plus a second
         * socket that succeeds on its first try gives 5 / 6 ≈ 0.83; the result is 0.0 when nothing
         * was probed.
         */
        public double getReliabilityScore() {
            return totalProbes > 0 ? (double) successfulProbes / totalProbes : 0.0;
        }
    }

    // Query STUN server for public mapping
    public static Mapping query(DatagramSocket socket, String serverHost, int serverPort, int timeoutMs) {
        // A single attempt, so one timeout or one unusable reply gives null.
        return queryWithRetry(socket, serverHost, serverPort, timeoutMs, 1);
    }

    /**
     * Query STUN server with retry mechanism.
     */
    public static Mapping queryWithRetry(DatagramSocket socket, String serverHost, int serverPort,
                                        int timeoutMs, int maxRetries) {
        // Each attempt sends a fresh request with a new transaction ID. A timeout or a reply that
        // parseResponse rejects moves on to the next attempt, while any other exception
        // (unresolvable host, send error) stops retrying at once. The result is null when attempts
        // run out, or immediately if maxRetries is 0 or less.
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                // Set timeout on the socket for this query
                socket.setSoTimeout(timeoutMs);

                // Generate cryptographically strong random transaction ID
                byte[] txId = new byte[12];
                new SecureRandom().nextBytes(txId);

                // A 20-byte header with no attributes: type, message length 0, cookie, then the
                // 12-byte transaction ID, all big-endian by ByteBuffer's default order.
                ByteBuffer req = ByteBuffer.allocate(20);
                req.putShort((short) STUN_BINDING_REQUEST);
                req.putShort((short) 0);
                req.putInt(MAGIC_COOKIE);
                req.put(txId);
                byte[] data = req.array();

                // One exchange at a time per socket, so on a socket that threads share each reply
                // is read by the thread that sent its request.
                synchronized (socket) {
                    DatagramPacket out = new DatagramPacket(data, data.length, InetAddress.getByName(serverHost), serverPort);
                    socket.send(out);

                    // At most 1500 bytes are kept; a longer datagram is truncated, and
                    // in.getLength() reports only what fit.
                    byte[] buf = new byte[1500];
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);

                    // The transaction ID lets parseResponse reject replies to other requests and
                    // unmask an IPv6 address.
                    Mapping result = parseResponse(buf, in.getLength(), txId);
                    if (result == null) continue;

                    // Copies the parsed address and records the server asked as the
                    // responseOrigin.
                    return new Mapping(result.publicIP, result.publicPort,
                                     serverHost + ":" + serverPort);
                }
            } catch (SocketTimeoutException stex) {
                // Only the final timeout is logged; earlier ones fall through to the next attempt.
                if (attempt == maxRetries - 1) {
                    LOG.fine("STUN query to " + serverHost + " timed out after " + maxRetries + " attempts");
                }
            } catch (Exception ex) {
                LOG.fine("STUN query failed: " + ex.getMessage());
                break;
            }
        }
        return null;
    }

    /**
     * Returns the first decodable XOR_MAPPED_ADDRESS or MAPPED_ADDRESS in a Binding success reply.
     * It returns null when the reply is shorter than a header, carries another transaction ID, is
     * not a success, or holds no usable address attribute. Only the first len bytes are read.
     */
    private static Mapping parseResponse(byte[] buf, int len, byte[] expectedTxId) {
        // Anything under 20 bytes cannot hold a full STUN header.
        if (len < 20) return null;

        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
        int type = bb.getShort() & 0xFFFF;
        int msgLen = bb.getShort() & 0xFFFF;
        bb.getInt(); // magic cookie

        // Bytes 8–19 hold the transaction ID, and any mismatching byte rejects the reply.
        if (expectedTxId != null) {
            for (int i = 0; i < 12; i++) {
                if (buf[8 + i] != expectedTxId[i]) {
                    return null;
                }
            }
        }

        if (type != STUN_BINDING_SUCCESS) return null;

        // Walk the attributes; each value is padded to a 4-byte boundary
        int offset = 20;
        // The walk stops when fewer than 4 header bytes remain. The first attribute that yields an
        // address wins, so an XOR_MAPPED_ADDRESS placed after a MAPPED_ADDRESS is never reached.
        while (offset + 4 <= len) {
            int attrType = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
            int attrLength = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
            int valueOffset = offset + 4;
            // A value that would run past len ends the walk instead of reading beyond the received
            // data.
            if (valueOffset + attrLength > len) break;

            if (attrType == ATTR_XOR_MAPPED_ADDRESS) {
                if (attrLength < 8) {
                    // Skips an undersized value, rounded up to the 4-byte boundary, e.g. an
                    // attrLength of 5 advances 8 bytes past the header.
                    offset = valueOffset + ((attrLength + 3) & ~3);
                    continue;
                }
                // Value layout: one reserved byte, family (0x01 IPv4, 0x02 IPv6), 16-bit port,
                // then the address bytes.
                int family = buf[valueOffset + 1] & 0xFF;
                int xport = ((buf[valueOffset + 2] & 0xFF) << 8) | (buf[valueOffset + 3] & 0xFF);
                // The port is masked with the cookie's top half; for example, a wire value of
                // 0xBF32 gives 0xBF32 ^ 0x2112 = 0x9E20 = 40480.
                xport = xport ^ 0x2112;
                if (family == 0x01 && attrLength >= 8) {
                    // Each IPv4 byte is XORed with the matching cookie byte; for example, 0xEA ^
                    // 0x21 = 0xCB = 203.
                    int addr0 = (buf[valueOffset + 4] ^ 0x21) & 0xFF;
                    int addr1 = (buf[valueOffset + 5] ^ 0x12) & 0xFF;
                    int addr2 = (buf[valueOffset + 6] ^ 0xA4) & 0xFF;
                    int addr3 = (buf[valueOffset + 7] ^ 0x42) & 0xFF;
                    String ip = addr0 + "." + addr1 + "." + addr2 + "." + addr3;
                    return new Mapping(ip, xport & 0xFFFF);
                } else if (family == 0x02 && attrLength >= 20) {
                    // For IPv6 the 16-byte key is the cookie followed by the transaction ID, so
                    // decoding needs the same ID that was sent.
                    byte[] xorKey = new byte[16];
                    xorKey[0] = 0x21;
                    xorKey[1] = 0x12;
                    xorKey[2] = (byte) 0xA4;
                    xorKey[3] = 0x42;
                    System.arraycopy(expectedTxId, 0, xorKey, 4, 12);

                    int[] addr = new int[8];
                    for (int i = 0; i < 16; i++) {
                        int xorByte = (buf[valueOffset + 4 + i] ^ xorKey[i]) & 0xFF;
                        // Packs byte pairs big-endian into 16-bit groups: an even index i fills
                        // the high byte of group i/2, and an odd index fills the low byte.
                        addr[i / 2] |= (xorByte << ((1 - (i % 2)) * 8));
                    }
                    String ip = String.format("%x:%x:%x:%x:%x:%x:%x:%x",
                            addr[0], addr[1], addr[2], addr[3],
                            addr[4], addr[5], addr[6], addr[7]);
                    return new Mapping(ip, xport & 0xFFFF);
                }
            } else if (attrType == ATTR_MAPPED_ADDRESS) {
                if (attrLength < 8) {
                    offset = valueOffset + ((attrLength + 3) & ~3);
                    continue;
                }
                int family = buf[valueOffset + 1] & 0xFF;
                int port = ((buf[valueOffset + 2] & 0xFF) << 8) | (buf[valueOffset + 3] & 0xFF);
                // Plain MAPPED_ADDRESS carries the port and address unmasked.
                if (family == 0x01) {
                    int a = buf[valueOffset + 4] & 0xFF;
                    int b = buf[valueOffset + 5] & 0xFF;
                    int c = buf[valueOffset + 6] & 0xFF;
                    int d = buf[valueOffset + 7] & 0xFF;
                    String ip = a + "." + b + "." + c + "." + d;
                    return new Mapping(ip, port & 0xFFFF);
                } else if (family == 0x02 && attrLength >= 20) {
                    int[] addr = new int[8];
                    for (int i = 0; i < 16; i++) {
                        int octet = buf[valueOffset + 4 + i] & 0xFF;
                        addr[i / 2] |= (octet << ((1 - (i % 2)) * 8));
                    }
                    String ip = String.format("%x:%x:%x:%x:%x:%x:%x:%x",
                            addr[0], addr[1], addr[2], addr[3],
                            addr[4], addr[5], addr[6], addr[7]);
                    return new Mapping(ip, port & 0xFFFF);
                }
            }
            // This step is also reached for an address attribute with an unknown family or an IPv6
            // value under 20 bytes, so the walk goes on. Padding rounds up; for example, a 20-byte
            // value advances 24 bytes and a 6-byte value advances 12.
            offset = valueOffset + ((attrLength + 3) & ~3);
        }

        return null;
    }

    // Detect NAT type by comparing mappings
    public static NATTraversal.NATType detectNatType() {
        // Runs a sequential diagnosis and keeps only its type; any exception that escapes yields
        // UNKNOWN.
        try {
            return diagnose().type;
        } catch (Exception e) {
            LOG.warning("NAT detection failed: " + e.getMessage());
            return NATTraversal.NATType.UNKNOWN;
        }
    }

    // Get observed public IP address
    public static String getPublicIP() {
        // Uses an ephemeral socket that is closed on return; with two 2 s attempts, this can block
        // for about 4 s plus name resolution.
        try (DatagramSocket sock = new DatagramSocket()) {
            Mapping m = queryWithRetry(sock, "stun.l.google.com", 19302, DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
            return m != null ? m.publicIP : null;
        } catch (Exception e) {
            LOG.fine("Failed to get public IP: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same lookup as getPublicIP(), against a server the caller chooses.
     */
    public static String getPublicIP(String stunServer, int stunPort) {
        try (DatagramSocket sock = new DatagramSocket()) {
            Mapping m = queryWithRetry(sock, stunServer, stunPort, DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
            return m != null ? m.publicIP : null;
        } catch (Exception e) {
            LOG.fine("Failed to get public IP from " + stunServer + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Get the public IPv6 address as seen by external STUN servers.
     */
    public static String getPublicIPv6() {
        // Servers are tried in order, and the first one that yields an address ends the search.
        String[][] servers = {
            {"stun.l.google.com", "19302"},
            {"stun1.l.google.com", "19302"},
            {"stun.stunprotocol.org", "3478"},
        };

        for (String[] server : servers) {
            try {
                String ip = getPublicIPv6(server[0], Integer.parseInt(server[1]));
                if (ip != null) {
                    return ip;
                }
            } catch (Exception e) {
                // Try next server
            }
        }
        return null;
    }

    public static String getPublicIPv6(String stunServer, int stunPort) {
        try {
            // Picks the first IPv6 address of the name, so the query is sent over IPv6; a name
            // with no IPv6 address gives null.
            InetAddress[] addresses = InetAddress.getAllByName(stunServer);
            InetAddress ipv6Address = null;
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet6Address) {
                    ipv6Address = addr;
                    break;
                }
            }

            if (ipv6Address == null) {
                LOG.fine("No IPv6 address found for " + stunServer);
                return null;
            }

            DatagramSocket sock = new DatagramSocket(null);
            try {
                // Binds to the IPv6 wildcard on an ephemeral port before the query.
                sock.bind(new InetSocketAddress("::", 0));
                // Passing the literal address means the getByName call in queryWithRetry resolves
                // to this same IPv6 address instead of looking up the name again.
                Mapping m = queryWithRetry(sock, ipv6Address.getHostAddress(), stunPort, DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
                return m != null ? m.publicIP : null;
            } finally {
                sock.close();
            }
        } catch (Exception e) {
            LOG.fine("Failed to get public IPv6 from " + stunServer + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Comprehensive NAT diagnosis - performs detailed analysis of NAT behavior.
     */
    public static NatDiagnosis diagnose() {
        return diagnoseInternal(false);
    }

    /**
     * Parallel NAT diagnosis using concurrent queries to multiple STUN servers.
     */
    public static NatDiagnosis diagnoseParallel() {
        return diagnoseInternal(true);
    }

    /**
     * Probes every server from socket s1, then tries servers from a new socket s2 until one
     * answers, and classifies the result. Checks run in this order: no answer gives UNKNOWN, a
     * public IP equal to the local IP gives NONE, differing s1 mappings give SYMMETRIC, and
     * everything else gives RESTRICTED_CONE.
     */
    private static NatDiagnosis diagnoseInternal(boolean parallel) {
        String localIP = NATTraversal.getLocalIP();
        String[][] servers = {
            {"stun.l.google.com", "19302"},
            {"stun1.l.google.com", "19302"},
            {"stun2.l.google.com", "19302"},
            {"stun3.l.google.com", "19302"},
            {"stun.cloudflare.com", "3478"}
        };

        List<Mapping> allMappings = new ArrayList<>();
        Mapping primary = null;
        boolean varies = false;
        boolean portPreserving = false;
        // Stays -1 if s1 cannot be created, which turns off the port-preserving check.
        int localPortUsed = -1;
        int successfulProbes = 0;
        // Starts at the five first-socket probes; second-socket attempts are added later.
        int totalProbes = servers.length;

        try (DatagramSocket s1 = new DatagramSocket()) {
            localPortUsed = s1.getLocalPort();

            if (parallel) {
                // The tasks share s1 and its timeout; queryWithRetry holds the socket from request
                // to reply, so each reply reaches the thread that sent its request.
                ExecutorService executor = Executors.newFixedThreadPool(servers.length);
                List<Future<Mapping>> futures = new ArrayList<>();

                for (String[] srv : servers) {
                    futures.add(executor.submit(() ->
                        queryWithRetry(s1, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES)
                    ));
                }

                executor.shutdown();
                try {
                    // Waits up to PARALLEL_QUERY_TIMEOUT_MS for the queries; if interrupted, it
                    // restores the flag and goes on to collect whatever has finished.
                    executor.awaitTermination(PARALLEL_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                for (Future<Mapping> future : futures) {
                    try {
                        // A result that is not ready within 100 ms, or a task that threw, counts
                        // as a failed probe.
                        Mapping m = future.get(100, TimeUnit.MILLISECONDS);
                        if (m != null) {
                            successfulProbes++;
                            allMappings.add(m);
                            // The first success in server order becomes primary; any later mapping
                            // that differs in IP or port marks the mapping as varying.
                            if (primary == null) {
                                primary = m;
                            } else if (!primary.equals(m)) {
                                varies = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                for (String[] srv : servers) {
                    Mapping m = queryWithRetry(s1, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
                    if (m != null) {
                        successfulProbes++;
                        allMappings.add(m);
                        if (primary == null) {
                            primary = m;
                        } else if (!primary.equals(m)) {
                            varies = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A socket failure keeps whatever was collected before it.
            LOG.warning("Socket error during diagnosis: " + e.getMessage());
        }

        Mapping second = null;
        int attempts2 = 0;
        // Each attempt from s2 counts towards totalProbes, and the loop stops at the first answer.
        // The s2 mapping is used only when s1 got none.
        try (DatagramSocket s2 = new DatagramSocket()) {
            for (String[] srv : servers) {
                attempts2++;
                second = queryWithRetry(s2, srv[0], Integer.parseInt(srv[1]), DEFAULT_TIMEOUT_MS, DEFAULT_RETRIES);
                if (second != null) {
                    successfulProbes++;
                    break;
                }
            }
        } catch (Exception e) {
            LOG.fine("Second socket test failed: " + e.getMessage());
        }
        totalProbes += attempts2;

        if (primary == null && second == null) {
            return new NatDiagnosis(NATTraversal.NATType.UNKNOWN, null, false, false,
                                   "No STUN response from any server", allMappings,
                                   successfulProbes, totalProbes);
        }

        Mapping use = primary != null ? primary : second;

        // The comparison is on strings, so it matches only when getLocalIP returns the same text
        // form as the decoded address.
        if (use.publicIP != null && use.publicIP.equals(localIP)) {
            return new NatDiagnosis(NATTraversal.NATType.NONE, use, false, true,
                                   "Public IP equals local IP - no NAT detected",
                                   allMappings, successfulProbes, totalProbes);
        }

        if (varies) {
            return new NatDiagnosis(NATTraversal.NATType.SYMMETRIC, use, true, false,
                                   "Mapping varies by destination - symmetric NAT",
                                   allMappings, successfulProbes, totalProbes);
        }

        if (use != null && localPortUsed > 0) {
            // For example, a local port of 50000 seen publicly as 50000 counts as port-preserving.
            portPreserving = (use.publicPort == localPortUsed);
        }

        // Every remaining case is reported as RESTRICTED_CONE; only the reason text depends on
        // port preservation.
        NATTraversal.NATType approx = NATTraversal.NATType.RESTRICTED_CONE;
        String reason = portPreserving ?
            "Port-preserving mapping detected - likely cone NAT" :
            "Stable mapping across servers - cone-like NAT";

        return new NatDiagnosis(approx, use, false, portPreserving, reason,
                               allMappings, successfulProbes, totalProbes);
    }

    // Test STUN reachability
    public static boolean isStunReachable() {
        // True when a single lookup against the default server yields any address.
        return getPublicIP() != null;
    }

    // Check if behind NAT
    public static boolean isBehindNat() {
        String publicIP = getPublicIP();
        String localIP = NATTraversal.getLocalIP();
        // Reports NAT only when both addresses are known and differ as strings, so a failed lookup
        // gives false.
        return publicIP != null && localIP != null && !publicIP.equals(localIP);
    }
}
