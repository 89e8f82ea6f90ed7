/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint(registry);

    /**
     * Only registers listeners; Cling also starts its network router here.
     */
    public UpnpServiceImpl(RegistryListener... listeners) {
        for (RegistryListener listener : listeners) {
            registry.addListener(listener);
        }
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public void shutdown() {
        registry.shutdown();
    }
}
