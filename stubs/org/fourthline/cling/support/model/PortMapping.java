/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

public class PortMapping {
    public enum Protocol { UDP, TCP }

    private final UnsignedIntegerTwoBytes externalPort;
    private final UnsignedIntegerTwoBytes internalPort;
    private final String internalClient;
    private final Protocol protocol;
    private final String description;

    public PortMapping(int port, String internalClient, Protocol protocol, String description) {
        this(true, new UnsignedIntegerFourBytes(0), null, new UnsignedIntegerTwoBytes(port),
                new UnsignedIntegerTwoBytes(port), internalClient, protocol, description);
    }

    /**
     * Enabled, lease and remote host are dropped here; Cling keeps them, with getters.
     */
    public PortMapping(boolean enabled, UnsignedIntegerFourBytes leaseDurationSeconds, String remoteHost,
                       UnsignedIntegerTwoBytes externalPort, UnsignedIntegerTwoBytes internalPort,
                       String internalClient, Protocol protocol, String description) {
        this.externalPort = externalPort;
        this.internalPort = internalPort;
        this.internalClient = internalClient;
        this.protocol = protocol;
        this.description = description;
    }
}
