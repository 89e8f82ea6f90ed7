/*
 * Drives DiagnosticsScreen through GameHarness text commands and checks its rendered text. The
 * report arrives asynchronously, so the test waits for "IP Information" to appear after opening
 * and again after Refresh. END shows the bottom of the report, where the recommendation is and the
 * first section is not. HOME returns to the top.
 */
package org.braretec.tunnelyP2p.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.junit.jupiter.api.Test;

class DiagnosticsScreenTest {
    private static boolean reportDrawn() {
        return GameHarness.describe().contains("IP Information");
    }

    @Test
    void drawsTheReportScrollsAndRefreshes() throws Exception {
        GameHarness.reset();
        Minecraft.m_91087_().m_91152_(new DiagnosticsScreen(null));
        assertTrue(TestSupport.await(DiagnosticsScreenTest::reportDrawn));
        String top = GameHarness.run("screen");
        assertTrue(top.contains("Internet (IPv4):  ✓ Connected") && top.contains("▼ Scroll down for more"), top);
        // The recommendation sits below the first visible page.
        assertFalse(top.contains("Network configuration looks good"), top);
        String end = GameHarness.run("key END");
        assertTrue(end.contains("▲ Scroll up for more") && end.contains("Network configuration looks good"), end);
        assertFalse(end.contains("IP Information"), end);
        assertTrue(GameHarness.run("key HOME").contains("IP Information"));
        // A negative scroll amount moves the view down, away from the top section.
        assertFalse(GameHarness.run("scroll -20").contains("IP Information"));
        // PAGE_UP from there still leaves content above, so the scroll-up hint stays visible.
        assertTrue(GameHarness.run("key PAGE_UP").contains("▲ Scroll up for more"));
        GameHarness.run("click Refresh");
        assertTrue(TestSupport.await(DiagnosticsScreenTest::reportDrawn));
        assertTrue(GameHarness.run("screen").contains("IP Information"));
    }
}
