package org.braretec.tunnelyP2p.util;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Lightweight logging helper.
 *
 * All levels are printed only when debug is enabled in the tunnel config;
 * otherwise nothing is logged.
 */
public final class Log {
    private Log() {}

    /**
     * Reads the config on every call, so toggling debug takes effect at the next log line; any
     * failure, including an error during config setup, silences logging instead of propagating.
     */
    private static boolean debugEnabled() {
        try {
            return TunnelConfig.getInstance().debug;
        } catch (Throwable t) {
            // Config unavailable; treat as non-verbose.
            return false;
        }
    }

    public static void d(String msg) {
        if (debugEnabled()) System.out.println(msg);
    }

    public static void i(String msg) {
        if (debugEnabled()) System.out.println(msg);
    }

    public static void w(String msg) {
        if (debugEnabled()) System.out.println(msg);
    }

    public static void e(String msg) {
        if (debugEnabled()) System.err.println(msg);
    }

    /**
     * A null throwable prints only the message.
     */
    public static void e(String msg, Throwable t) {
        if (debugEnabled()) {
            System.err.println(msg);
            if (t != null) t.printStackTrace();
        }
    }
}
