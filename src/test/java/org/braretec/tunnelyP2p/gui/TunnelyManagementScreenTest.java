package org.braretec.tunnelyP2p.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TunnelManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TunnelyManagementScreenTest {
    @AfterEach
    void stop() throws Exception {
        TunnelManager.getInstance().stopAll();
        GameHarness.run("key ESCAPE");
    }

    private static List<String> labels() {
        return Minecraft.m_91087_().f_91080_.widgets().stream().map(AbstractWidget::label).toList();
    }

    @Test
    void rebuildAfterCreateAndStopHoldsEachButtonOnce() throws Exception {
        GameHarness.run("join");
        GameHarness.run("key U");
        assertInstanceOf(TunnelyManagementScreen.class, Minecraft.m_91087_().f_91080_);
        GameHarness.run("click Create Server");
        assertEquals(List.of("📋 Copy Token", "Stop Session", "Run Diagnostics", "Status Screen", "Advanced Screen",
                "Reload Config", "Close"), labels());
        GameHarness.run("click Stop Session");
        assertEquals(List.of("Max Peers", "TTL", "MC Port", "Create Server", "Connect (Paste)", "Run Diagnostics",
                "Status Screen", "Advanced Screen", "Reload Config", "Close"), labels());
    }
}
