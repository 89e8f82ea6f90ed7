/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.model.types;

public class UDAServiceType {
    private final String type;
    private final int version;

    public UDAServiceType(String type, int version) {
        this.type = type;
        this.version = version;
    }
}
