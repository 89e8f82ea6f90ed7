/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action {
        public static final Action f_130831_ = new Action();

        private Action() {
        }
    }

    private final Action action;
    private final Object value;

    public HoverEvent(Action action, Object value) {
        this.action = action;
        this.value = value;
    }
}
