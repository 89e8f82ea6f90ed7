/*
 * Shows a three-tab status view of the current tunnel session, reading the TunnelManager
 * singleton's status on every render pass rather than caching it. The layout method builds tab
 * buttons whose handlers only change currentTab, plus close, stop and info buttons. The render
 * method draws a title and dispatches on currentTab to one of three render helpers. Host and
 * client sessions are told apart by the status.mode string, and byte counts pass through
 * formatBytes for display. The info button opens a confirmation prompt whose callback returns to
 * this screen after the user answers.
 */
package org.braretec.tunnelyP2p.gui;

import java.awt.Desktop;
import java.net.URI;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.i18n.I18n;

/**
 * Advanced status screen with tabs and detailed metrics
 */
public class AdvancedStatusScreen extends Screen {
    /**
     * Shown again by the close and stop buttons and by m_7379_; the link prompt returns here
     * instead of to it.
     */
    private final Screen parent;

    private Button closeButton;
    private Button stopButton;
    private Button basicViewButton;
    private Button alternativeModButton;

    private int currentTab = 0; // 0=Overview, 1=Metrics, 2=Advanced

    public AdvancedStatusScreen(Screen parent) {
        super(Component.m_237113_(I18n.t("gui.tunnel.title")));
        this.parent = parent;
    }

    /**
     * Builds all buttons; status is read once here, so whether the stop button appears reflects
     * the session state when this ran, not later changes.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 80;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        // Centres the tab row, which is 3*80 + 2*5 = 250 wide, so with f_96543_ of 400 the tabs
        // start at 200 - 125 = 75, 160 and 245.
        int startX = (this.f_96543_ / 2) - ((buttonWidth * 3 + buttonSpacing * 2) / 2);

        // Tab buttons
        this.m_142416_(Button.m_253074_(Component.m_237113_("Overview"), button -> currentTab = 0)
            .m_252987_(startX, 35, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Metrics"), button -> currentTab = 1)
            .m_252987_(startX + buttonWidth + buttonSpacing, 35, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Advanced"), button -> currentTab = 2)
            .m_252987_(startX + (buttonWidth + buttonSpacing) * 2, 35, buttonWidth, buttonHeight).m_253136_());

        // Bottom buttons
        int buttonY = this.f_96544_ - 40;

        // Close and Stop buttons
        closeButton = Button.m_253074_(Component.m_237113_(I18n.t("gui.tunnel.close")), button -> {
            this.f_96541_.m_91152_(parent);
        }).m_252987_((this.f_96543_ / 2) - buttonWidth - buttonSpacing, buttonY, buttonWidth, buttonHeight).m_253136_();

        // stopAll runs before the parent is shown, so leaving this way ends every session first.
        stopButton = Button.m_253074_(Component.m_237113_(I18n.t("gui.tunnel.stop")), button -> {
            TunnelManager.getInstance().stopAll();
            this.f_96541_.m_91152_(parent);
        }).m_252987_((this.f_96543_ / 2) + buttonSpacing, buttonY, buttonWidth, buttonHeight).m_253136_();

        // Anchored 110 from the right edge and 10 from the top with a fixed width of 100,
        // independent of the bottom row.
        alternativeModButton = Button.m_253074_(Component.m_237113_("§6Tunnely"), button -> {
            showAlternativeModInfo();
        }).m_252987_(this.f_96543_ - 110, 10, 100, 20).m_253136_();

        // stopButton is always built but only added below when a session is active; otherwise it
        // stays detached.
        this.m_142416_(closeButton);
        this.m_142416_(alternativeModButton);

        TunnelManager manager = TunnelManager.getInstance();
        TunnelManager.SessionStatus status = manager.getStatus();
        if (status.active) {
            this.m_142416_(stopButton);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Fetched again on each call, so tab content follows session changes even though the stop
        // button does not.
        TunnelManager manager = TunnelManager.getInstance();
        TunnelManager.SessionStatus status = manager.getStatus();

        // Title
        guiGraphics.m_280137_(this.f_96547_, "§b§lTunnely P2P - Advanced Status", this.f_96543_ / 2, 15, 0xFFFFFF);

        // Render content based on current tab
        switch (currentTab) {
            // The tab handlers only ever store 0, 1 or 2; any other value would leave only the
            // title drawn.
            case 0:
                renderOverview(guiGraphics, status);
                break;
            case 1:
                renderMetrics(guiGraphics, status);
                break;
            case 2:
                renderAdvanced(guiGraphics, status);
                break;
        }
    }

    /**
     * Three layouts: inactive, host and client; an active session whose mode matches neither
     * string draws nothing below the title.
     */
    private void renderOverview(GuiGraphics guiGraphics, TunnelManager.SessionStatus status) {
        int centerX = this.f_96543_ / 2;
        int startY = 70;
        int lineHeight = 12;

        if (!status.active) {
            guiGraphics.m_280137_(this.f_96547_, "§7Status: §cInactive", centerX, startY, 0xFFFFFF);
            guiGraphics.m_280137_(this.f_96547_, I18n.t("gui.tunnel.noactive"), centerX, startY + lineHeight * 2, 0xAAAAAA);
            return;
        }

        if ("host".equals(status.mode)) {
            guiGraphics.m_280137_(this.f_96547_, "§7Mode: §aHost §7│ §7Peers: §f" + status.peerCount, centerX, startY, 0xFFFFFF);
            int y = startY + lineHeight * 2;

            if (status.peerCount > 0) {
                guiGraphics.m_280137_(this.f_96547_, "§6Connected Players:", centerX, y, 0xFFFFFF);
                y += lineHeight * 2;

                // Rows come from getConnectedPeers rather than status, one per peer and 12 below
                // the last, starting at y 118 after the header at 94.
                for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                    String peerInfo = String.format("§f%s §8│ §7↑%s §7↓%s",
                        peer.getPeerName(),
                        formatBytes(peer.getBytesSent()),
                        formatBytes(peer.getBytesReceived()));
                    guiGraphics.m_280137_(this.f_96547_, peerInfo, centerX, y, 0xFFFFFF);
                    y += lineHeight;
                }
            } else {
                guiGraphics.m_280137_(this.f_96547_, "§7Waiting for connections...", centerX, y, 0xAAAAAA);
            }
        } else if ("client".equals(status.mode)) {
            guiGraphics.m_280137_(this.f_96547_, "§7Mode: §aClient §7│ §7Host: §f" + status.hostName, centerX, startY, 0xFFFFFF);
            int y = startY + lineHeight * 2;
            // The proxy address is always shown on loopback; only the port comes from status.
            guiGraphics.m_280137_(this.f_96547_, "§7Proxy Address: §f127.0.0.1:" + status.localPort, centerX, y, 0xFFFFFF);
            y += lineHeight;

            long totalBytes = status.bytesSent + status.bytesReceived;
            // Quality is judged only on combined traffic volume, for example 5 KB total gives
            // Starting... and 20 MB gives Good.
            String quality = getQualityIndicator(totalBytes);
            guiGraphics.m_280137_(this.f_96547_, "§7Connection: " + quality, centerX, y, 0xFFFFFF);

            y += lineHeight * 2;
            guiGraphics.m_280137_(this.f_96547_, "§7Uploaded: §f" + formatBytes(status.bytesSent), centerX, y, 0xFFFFFF);
            y += lineHeight;
            guiGraphics.m_280137_(this.f_96547_, "§7Downloaded: §f" + formatBytes(status.bytesReceived), centerX, y, 0xFFFFFF);
        }
    }

    /**
     * Two left-aligned columns anchored at a quarter and three quarters of f_96543_, labels 60
     * left of the anchor and values 10 right; with f_96543_ of 400, labels start at 40 and 240,
     * values at 110 and 310.
     */
    private void renderMetrics(GuiGraphics guiGraphics, TunnelManager.SessionStatus status) {
        int leftX = this.f_96543_ / 4;
        int rightX = this.f_96543_ * 3 / 4;
        int startY = 70;
        int lineHeight = 12;

        if (!status.active) {
            guiGraphics.m_280137_(this.f_96547_, "§7No active session", this.f_96543_ / 2, startY + lineHeight * 3, 0xAAAAAA);
            return;
        }

        // Left column - Traffic stats
        int y = startY;
        guiGraphics.m_280488_(this.f_96547_, "§e§lTraffic Statistics", leftX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;

        guiGraphics.m_280488_(this.f_96547_, "§7Sent:", leftX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "§f" + formatBytes(status.bytesSent), leftX + 10, y, 0xFFFFFF);
        y += lineHeight;

        guiGraphics.m_280488_(this.f_96547_, "§7Received:", leftX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "§f" + formatBytes(status.bytesReceived), leftX + 10, y, 0xFFFFFF);
        y += lineHeight;

        // Also drives the quality label in the right column below.
        long total = status.bytesSent + status.bytesReceived;
        guiGraphics.m_280488_(this.f_96547_, "§7Total:", leftX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "§f" + formatBytes(total), leftX + 10, y, 0xFFFFFF);

        y += lineHeight * 2;
        guiGraphics.m_280488_(this.f_96547_, "§e§lConnection Info", leftX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;

        // The protocol and encryption values are fixed text, not read from status.
        guiGraphics.m_280488_(this.f_96547_, "§7Protocol:", leftX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "§fTCP/Encrypted", leftX + 10, y, 0xFFFFFF);
        y += lineHeight;

        guiGraphics.m_280488_(this.f_96547_, "§7Encryption:", leftX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "§aChaCha20-Poly1305", leftX + 10, y, 0xFFFFFF);

        // Right column - Performance metrics
        y = startY;
        // The right column restarts at startY so it lines up with the traffic heading.
        guiGraphics.m_280488_(this.f_96547_, "§e§lPerformance", rightX - 60, y, 0xFFFFFF);
        y += lineHeight * 2;

        if ("client".equals(status.mode)) {
            // getActiveProxy is called twice; if it or its peer connection is null the latency row
            // is skipped and Quality moves up one line.
            PeerConnection peer = TunnelManager.getInstance().getActiveProxy() != null ?
                TunnelManager.getInstance().getActiveProxy().getPeerConnection() : null;

            if (peer != null) {
                long latency = peer.getLatency();
                guiGraphics.m_280488_(this.f_96547_, "§7Latency:", rightX - 60, y, 0xFFFFFF);
                // The colour prefix comes from getLatencyColor, so 75 ms is drawn as §2 followed
                // by 75ms.
                guiGraphics.m_280488_(this.f_96547_, getLatencyColor(latency) + latency + "ms", rightX + 10, y, 0xFFFFFF);
                y += lineHeight;
            }
        }

        // Rough quality label from total traffic
        String qualityText = "§aExcellent";
        // Under 100 KB reads Starting..., over 100 MB reads Heavy, and anything between keeps
        // Excellent, so 5 MB shows Excellent.
        if (total < 100 * 1024) {
            qualityText = "§7Starting...";
        } else if (total > 100 * 1024 * 1024) {
            qualityText = "§6Heavy";
        }

        guiGraphics.m_280488_(this.f_96547_, "§7Quality:", rightX - 60, y, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, qualityText, rightX + 10, y, 0xFFFFFF);
    }

    /**
     * The heading is drawn before the active check, so an inactive session still shows it, with
     * the notice at y 118, 24 below the y of 94.
     */
    private void renderAdvanced(GuiGraphics guiGraphics, TunnelManager.SessionStatus status) {
        int centerX = this.f_96543_ / 2;
        int startY = 70;
        int lineHeight = 12;

        int y = startY;
        guiGraphics.m_280137_(this.f_96547_, "§e§lAdvanced Information", centerX, y, 0xFFFFFF);
        y += lineHeight * 2;

        if (!status.active) {
            guiGraphics.m_280137_(this.f_96547_, "§7No active session", centerX, y + lineHeight * 2, 0xAAAAAA);
            return;
        }

        // Session details
        guiGraphics.m_280137_(this.f_96547_, "§7Session Mode: §f" + (
            "host".equals(status.mode) ? "Server (Hosting)" : "Client (Connected)"), centerX, y, 0xFFFFFF);
        y += lineHeight;

        // These cipher, key-exchange and peer-limit lines are fixed strings; nothing on this tab
        // depends on status beyond active and mode, and any mode other than "host" is labelled
        // client.
        guiGraphics.m_280137_(this.f_96547_, "§7Key Exchange: §fX25519 ECDH", centerX, y, 0xFFFFFF);
        y += lineHeight;

        guiGraphics.m_280137_(this.f_96547_, "§7Cipher: §fChaCha20-Poly1305 (AEAD)", centerX, y, 0xFFFFFF);
        y += lineHeight;

        guiGraphics.m_280137_(this.f_96547_, "§7Key Derivation: §fHKDF-SHA256", centerX, y, 0xFFFFFF);
        y += lineHeight * 2;

        // Connection info
        if ("host".equals(status.mode)) {
            guiGraphics.m_280137_(this.f_96547_, "§7Max Peers: §f4 §8│ §7NAT: §fUPnP", centerX, y, 0xFFFFFF);
        } else {
            guiGraphics.m_280137_(this.f_96547_, "§7Connection Strategy: §fDirect TCP", centerX, y, 0xFFFFFF);
        }

        y += lineHeight * 2;

        // Security status
        guiGraphics.m_280137_(this.f_96547_, "§a✓ §7End-to-end encrypted", centerX, y, 0xFFFFFF);
        y += lineHeight;
        guiGraphics.m_280137_(this.f_96547_, "§a✓ §7Authenticated session", centerX, y, 0xFFFFFF);
        y += lineHeight;
        guiGraphics.m_280137_(this.f_96547_, "§a✓ §7Forward secrecy", centerX, y, 0xFFFFFF);
    }

    /**
     * Checks run smallest bound, then largest, then middle: under 10 KB gives Starting..., over 50
     * MB Excellent, over 10 MB Good, else Active; exactly 10 MB fails all three tests and returns
     * Active.
     */
    private String getQualityIndicator(long totalBytes) {
        if (totalBytes < 10 * 1024) return "§7Starting...";
        if (totalBytes > 50 * 1024 * 1024) return "§aExcellent";
        if (totalBytes > 10 * 1024 * 1024) return "§2Good";
        return "§eActive";
    }

    /**
     * Strict upper bounds: 49 gives §a, 50 to 99 §2, 100 to 199 §e, and 200 or more §c.
     */
    private String getLatencyColor(long latency) {
        if (latency < 50) return "§a";
        if (latency < 100) return "§2";
        if (latency < 200) return "§e";
        return "§c";
    }

    /**
     * Scales by powers of 1024 with one decimal: 1023 gives 1023B, 1536 gives 1.5KB, 5242880 gives
     * 5.0MB; with no unit above GB, 2 TB reads 2048.0GB. The 1024 cubed bound is 2^30 and fits in
     * an int. String.format uses the default locale, so the decimal separator may be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
        return String.format("%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    @Override
    public void m_7379_() {
        // Same result as the close button, without stopping any session.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Replaces this screen with a confirmation prompt carrying the title and multi-line message
     * built here.
     */
    private void showAlternativeModInfo() {
        String downloadUrl = "https://modrinth.com/mod/tunnely";

        Component title = Component.m_237113_("§6§lTunnely - Alternative Version");
        String message = "§7Tunnely is designed for modpacks and public servers:\n\n" +
                "§a✓ Public Server Browser §7with mod compatibility checks\n" +
                "§a✓ Mesh-Relay System §7for improved ping and stability\n" +
                "§a✓ Database-backed §7connection management\n" +
                "§a✓ Better for large communities §7and modpack integration\n\n" +
                "§eThis P2P version §7is better for private, direct connections.\n" +
                "§eThe standard version §7is better for public servers and modpacks.";

        this.f_96541_.m_91152_(new ConfirmLinkScreen((confirmed) -> {
            if (confirmed) {
                try {
                    // If Desktop browsing throws, for example when desktop support is unavailable,
                    // an OS command is chosen by substring of the lower-cased os.name, tested in
                    // the order win, mac, then nix or nux; unmatched systems do nothing and any
                    // failure in the fallback is ignored.
                    Desktop.getDesktop().browse(URI.create(downloadUrl));
                } catch (Exception e) {
                    try {
                        String os = System.getProperty("os.name").toLowerCase();
                        if (os.contains("win")) {
                            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + downloadUrl);
                        } else if (os.contains("mac")) {
                            Runtime.getRuntime().exec("open " + downloadUrl);
                        } else if (os.contains("nix") || os.contains("nux")) {
                            Runtime.getRuntime().exec("xdg-open " + downloadUrl);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Runs after either answer, so declining, opening the page or a failed launch all land
            // back on this screen.
            this.f_96541_.m_91152_(this);
        }, title, message, Component.m_237113_("Back"), true));
    }
}
