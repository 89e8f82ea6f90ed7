/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {
    private final List<RegistryListener> listeners = new ArrayList<>();
    private final List<RemoteDevice> remoteDevices = new ArrayList<>();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(remoteDevices);
    }

    public void shutdown() {
        listeners.clear();
        remoteDevices.clear();
    }
}
