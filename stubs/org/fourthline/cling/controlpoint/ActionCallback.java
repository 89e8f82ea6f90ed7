/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;

    /** The control point runs actions on remote devices; none is reachable here, so it is not kept. */
    protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    /** No device can be reached here, so every action fails. */
    @Override
    public void run() {
        failure(actionInvocation, null, "No UPnP device reachable");
    }
}
