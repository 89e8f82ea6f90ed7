/* Stand-in for Cling (org.fourthline.cling), the UPnP library, which no registry serves: a plain stand-in for it and the router it talks to, with the members NATTraversal calls. These machines have no UPnP gateway and no multicast may leave them, so a search finds no device. */
package org.fourthline.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Action;

public class ActionInvocation<S> {
    private final Action<S> action;
    private final Map<String, Object> inputs = new HashMap<>();

    public ActionInvocation(Action<S> action) {
        this.action = action;
    }

    /**
     * Any name is accepted; Cling throws for an argument the action lacks.
     */
    public void setInput(String name, Object value) {
        inputs.put(name, value);
    }
}
