package org.braretec.tunnelyP2p.nat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.igd.PortMappingListener;
import org.fourthline.cling.support.model.PortMapping;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Handles NAT traversal using UPnP for external connectivity
 * Uses Cling library for UPnP/IGD support
 */
public class NATTraversal {

    /**
     * Set by openPortUPnP and cleared by closePort; upnpSuccess is volatile so reads from other
     * threads see the latest result.
     */
    private UpnpService upnpService;
    private PortMapping currentMapping;
    private volatile boolean upnpSuccess = false;

    /**
     * Attempts to open external port using UPnP with mapping
     * 
     * @param internalPort The local port to forward to
     * @param externalPort The port to open on the router (0 = same as internalPort)
     * @return The mapped external port, or -1 if failed
     */
    public int openPortUPnP(int internalPort, int externalPort, String description) {
        try {
            // Determine external port (default to internal if not specified)
            if (externalPort == 0) {
                // Zero means mirror the internal port on the router.
                externalPort = internalPort;
            }

            // Get local IP address, the one used to reach other machines rather than loopback
            String internalClient = getLocalIP();

            // Create port mapping - use simple constructor if ports are the same
            // Otherwise use full constructor with separate internal/external ports
            if (internalPort == externalPort) {
                // Same-port case: a single port value serves as both external and internal port.
                currentMapping = new PortMapping(
                        externalPort,
                        internalClient,
                        PortMapping.Protocol.TCP,
                        description);
            } else {
                // Use full constructor with separate internal/external ports
                currentMapping = new PortMapping(
                        true, // enabled
                        new UnsignedIntegerFourBytes(0), // no lease duration (permanent)
                        null, // no remote host
                        new UnsignedIntegerTwoBytes(externalPort),
                        new UnsignedIntegerTwoBytes(internalPort),
                        internalClient,
                        PortMapping.Protocol.TCP,
                        description);
            }

            // Initialize UPnP service
            upnpService = new UpnpServiceImpl(new PortMappingListener(currentMapping));

            // Search for devices and register port mapping
            upnpService.getControlPoint().search();

            // Verify that the mapping actually exists. Do a small retry loop
            // to allow device discovery.
            boolean verified = false;
            // Discovery runs in the background, so this polls up to 6 times, 500 ms apart, which
            // is about 3 seconds in total before giving up.
            for (int i = 0; i < 6 && !verified; i++) {
                Thread.sleep(500);
                verified = verifyPortMapping(externalPort);
            }

            // Recorded on both outcomes, so isUpnpSuccess always reflects the most recent attempt.
            upnpSuccess = verified;

            if (verified) {
                Log.d("[UPnP] Port mapping verified: " + internalPort + " -> " + externalPort);
                return externalPort;
            } else {
                Log.e("[UPnP] Port mapping could not be verified. Router may not support UPnP or rejected mapping.");
                closePort();
                return -1;
            }

        } catch (Exception e) {
            // Any failure, including an interrupt during the sleep, ends here with -1.
            Log.e("[UPnP] Failed to create port mapping: " + e.getMessage());
            closePort();
            upnpSuccess = false;
            return -1;
        }
    }

    /**
     * Closes the UPnP port mapping
     */
    public void closePort() {
        // Safe to call repeatedly; after the first call upnpService is null and nothing happens.
        // currentMapping is not cleared.
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
            upnpSuccess = false;
            Log.d("[UPnP] Port mapping closed");
        }
    }

    public boolean isUpnpSuccess() {
        return upnpSuccess;
    }

    /**
     * Gets the public IP address (IPv4)
     * Uses STUN first, then HTTP services
     */
    public static String getPublicIP() {
        // Try STUN first
        try {
            // Throwable is caught so that any STUN error, not only exceptions, falls back to the
            // HTTP services.
            String stunIp = StunClient.getPublicIP();
            if (isValidIP(stunIp)) {
                return stunIp;
            }
        } catch (Throwable t) {
            // Fall through to HTTP methods
        }

        // Fall back to HTTP-based services
        String[] services = {
                "https://api.ipify.org",
                "https://checkip.amazonaws.com",
                "https://icanhazip.com"
        };

        // Services are tried in order and the first valid answer wins; each one can cost up to 3 s
        // to connect plus 3 s to read.
        for (String service : services) {
            try {
                URL url = new URL(service);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    // Only the first line of the response body is used.
                    String ip = reader.readLine();
                    if (ip != null) {
                        ip = ip.trim();
                        if (isValidIP(ip)) {
                            return ip;
                        }
                    }
                }
            } catch (Exception e) {
                // Try next service
                continue;
            }
        }

        // Null only when STUN and every service failed or returned nothing usable.
        return null;
    }

    /**
     * Validates an IP address
     */
    private static boolean isValidIP(String ip) {
        // Null and empty are rejected up front; a non-empty string that InetAddress.getByName
        // resolves, including a hostname, counts as valid.
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        
        try {
            // Check if it's a valid IP address format
            InetAddress.getByName(ip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if an IP address is IPv6
     */
    public static boolean isIPv6(String ip) {
        // Null, empty or unresolvable input is reported as not IPv6.
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        
        try {
            InetAddress addr = InetAddress.getByName(ip);
            return addr instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the local IP address (preferring IPv4)
     */
    public static String getLocalIP() {
        try {
            // Try to get the IP that would be used to connect externally
            try (DatagramSocket socket = new DatagramSocket()) {
                // Connecting a UDP socket sends no packet; it only picks the route, and so the
                // local address the system would use to reach that host.
                socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                String addr = socket.getLocalAddress().getHostAddress();
                // Prefer IPv4
                if (!isIPv6(addr)) {
                    return addr;
                }
            }
        } catch (Exception e) {
            // Fall back
        }

        try {
            // Fall back to regular local IP
            String addr = InetAddress.getLocalHost().getHostAddress();
            // If it's IPv6, use loopback instead
            if (isIPv6(addr)) {
                // Return the IPv4 loopback address as fallback
                return "127.0.0.1";
            }
            // This may be a loopback address if the host name resolves to one.
            return addr;
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /**
     * Gets the local IPv6 address
     */
    public static String getLocalIPv6() {
        try {
            // Try to get the IPv6 that would be used to connect externally
            // Use Google's IPv6 DNS server as the target
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(InetAddress.getByName("2001:4860:4860::8888"), 10002);
                String addr = socket.getLocalAddress().getHostAddress();
                if (isIPv6(addr)) {
                    // Remove zone index if present (e.g., %eth0 or %3)
                    int percentIdx = addr.indexOf('%');
                    // Greater than 0 keeps any address that has text before the percent sign.
                    if (percentIdx > 0) {
                        addr = addr.substring(0, percentIdx);
                    }
                    // Ensure it's a global address (starts with 2 or 3)
                    if (addr.startsWith("2") || addr.startsWith("3")) {
                        // Addresses starting with 2 or 3 fall in the 2000::/3 global unicast
                        // range; link-local and unique-local addresses are skipped.
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            // Fall back
        }

        // Try to get global IPv6 from network interfaces
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Skip loopback and down interfaces
                if (iface.isLoopback() || !iface.isUp()) {
                    // Loopback and down interfaces cannot give a usable global address.
                    continue;
                }
                
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet6Address) {
                        String ipv6 = addr.getHostAddress();
                        // Remove zone index if present
                        int percentIdx = ipv6.indexOf('%');
                        if (percentIdx > 0) {
                            ipv6 = ipv6.substring(0, percentIdx);
                        }
                        // Only accept global unicast (starts with 2 or 3)
                        if (ipv6.startsWith("2") || ipv6.startsWith("3")) {
                            // The first global address found wins, in whatever order the system
                            // lists interfaces.
                            return ipv6;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // No IPv6 available
        }

        // Null means no global IPv6 address was found by either method.
        return null;
    }

    /**
     * Gets the public IPv6 address
     */
    public static String getPublicIPv6() {
        // Try STUN first
        try {
            String stunIp = StunClient.getPublicIPv6();
            // Both checks are needed, because a valid IPv4 answer must not be returned as IPv6.
            if (isValidIP(stunIp) && isIPv6(stunIp)) {
                return stunIp;
            }
        } catch (Throwable t) {
            // Fall through
        }

        // Fall back to HTTP-based services with IPv6 support
        String[] services = {
            "https://api64.ipify.org",
            "https://v6.ident.me"
        };

        for (String service : services) {
            try {
                URL url = new URL(service);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String ip = reader.readLine();
                    if (ip != null) {
                        ip = ip.trim();
                        // api64 may answer over IPv4, so IPv4 replies are rejected and the next
                        // service is tried.
                        if (isValidIP(ip) && isIPv6(ip)) {
                            return ip;
                        }
                    }
                }
            } catch (Exception e) {
                // Try next service
                continue;
            }
        }

        return null;
    }

    /**
     * Tests if IPv6 connectivity is available
     */
    public static boolean hasIPv6Connectivity() {
        try {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(InetAddress.getByName("2001:4860:4860::8888"), 10002);
                // True as soon as connect succeeds; no packet is exchanged, so this only shows
                // that an IPv6 route exists.
                socket.setSoTimeout(1000);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Detects the NAT type
     */
    public static NATType detectNATType() {
        // Try STUN-based detection first
        try {
            NATType t = StunClient.detectNatType();
            // A null STUN result falls through to the public and local IP comparison.
            if (t != null) return t;
        } catch (Throwable ignored) {}

        // Fallback: basic public IP check
        try {
            String publicIP = getPublicIP();
            String localIP = getLocalIP();

            if (publicIP == null) return NATType.UNKNOWN;
            // Equal addresses mean the host itself holds the public address.
            if (publicIP.equals(localIP)) return NATType.NONE;

            // Can't determine specific NAT type without STUN
            return NATType.UNKNOWN_NAT;
        } catch (Exception e) {
            return NATType.UNKNOWN;
        }
    }

    /**
     * Enum for NAT types
     */
    public enum NATType {
        /**
         * The descriptions are display text only; callers compare the constants themselves.
         */
        NONE("No NAT - Direct connection"),
        FULL_CONE("Full Cone NAT - Easy traversal"),
        RESTRICTED_CONE("Restricted Cone NAT - Moderate traversal"),
        PORT_RESTRICTED("Port Restricted Cone NAT - Difficult traversal"),
        SYMMETRIC("Symmetric NAT - Very difficult traversal"),
        UNKNOWN_NAT("NAT detected - Type unknown"),
        UNKNOWN("Unknown configuration");

        private final String description;

        NATType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Use UPnP SOAP to query existing port mappings and verify our external port exists.
     */
    private boolean verifyPortMapping(int externalPort) {
        if (upnpService == null) return false;
        try {
            // Iterate over registered devices
            for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
                // Prefer IGD services
                // WANIPConnection version 1 is tried first, then the PPP variant, for routers that
                // expose only that.
                RemoteService service = device.findService(new UDAServiceType("WANIPConnection", 1));
                if (service == null) {
                    // try PPP variant
                    service = device.findService(new UDAServiceType("WANPPPConnection", 1));
                }
                // Devices without either service are skipped.
                if (service == null) continue;

                // If the device lacks this action, the resulting error is caught below and
                // reported as false.
                ActionInvocation<?> invoke = new ActionInvocation<>(service.getAction("GetSpecificPortMappingEntry"));
                // Set inputs: NewRemoteHost (empty), NewExternalPort (int), NewProtocol
                // (String)
                invoke.setInput("NewRemoteHost", "");
                invoke.setInput("NewExternalPort", new UnsignedIntegerTwoBytes(externalPort));
                invoke.setInput("NewProtocol", "TCP");

                // Run the action on this thread and record whether it succeeded
                final boolean[] ok = { false };
                // A one-element array is used because the anonymous callback can only capture
                // effectively final locals.
                ActionCallback callback = new ActionCallback(invoke, upnpService.getControlPoint()) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        // Any success response means the router holds a TCP entry for this
                        // external port, without checking which host it points to.
                        ok[0] = true;
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    }
                };
                // run() executes the action synchronously, so ok is settled before the check
                // below.
                callback.run();

                // One confirming device is enough.
                if (ok[0]) return true;
            }
            return false;
        } catch (Throwable t) {
            // Any error during the query counts as not verified, so the caller keeps retrying.
            return false;
        }
    }
}
