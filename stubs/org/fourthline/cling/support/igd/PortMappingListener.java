/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.support.igd;

import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.model.PortMapping;

/** Adds the mapping on each gateway device found; none is found here. */
public class PortMappingListener implements RegistryListener {
    private final PortMapping portMapping;

    public PortMappingListener(PortMapping portMapping) {
        this.portMapping = portMapping;
    }
}
