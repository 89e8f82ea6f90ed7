/* Stand-in for Architectury API (dev.architectury), which no registry serves: a plain stand-in with only what the mod calls. */
package dev.architectury.platform;

/** Present whenever the game runs with Architectury; the mod looks it up by name. */
public final class Platform {
    /**
     * Empty here; Architectury's Platform has static methods.
     */
    private Platform() {
    }
}
