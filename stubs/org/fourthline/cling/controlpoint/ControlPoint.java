/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.registry.Registry;

public class ControlPoint {
    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /** Searches the network for devices; here none answers, so the registry stays empty. */
    public void search() {
    }
}
