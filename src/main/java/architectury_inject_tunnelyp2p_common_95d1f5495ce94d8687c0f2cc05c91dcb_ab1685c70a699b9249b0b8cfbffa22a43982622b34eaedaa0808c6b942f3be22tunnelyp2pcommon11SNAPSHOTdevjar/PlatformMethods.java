/*
 * Reports the current platform target as a fixed string.
 */
package architectury_inject_tunnelyp2p_common_95d1f5495ce94d8687c0f2cc05c91dcb_ab1685c70a699b9249b0b8cfbffa22a43982622b34eaedaa0808c6b942f3be22tunnelyp2pcommon11SNAPSHOTdevjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        // The value is hard-coded, so no platform detection happens at runtime.
        return "forge";
    }
}
