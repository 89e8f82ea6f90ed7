/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** True once for every press of the key since the last call. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * Forge returns an InputConstants.Key; this stub gives an int code.
     */
    public int getKey() {
        return key;
    }

    public void click() {
        clickCount++;
    }
}
