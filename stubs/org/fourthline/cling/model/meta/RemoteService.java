/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.model.meta;

public class RemoteService {
    /**
     * Any name gives an action here; Cling gives null for one the service lacks.
     */
    public Action<RemoteService> getAction(String name) {
        return new Action<>(name);
    }
}
