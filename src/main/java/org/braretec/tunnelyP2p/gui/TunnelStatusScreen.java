/*
 * Shows the current tunnel session as read from the TunnelManager singleton. Each draw fetches a
 * fresh SessionStatus and branches on it. An inactive session shows usage hints, a host session
 * lists peers with their traffic, and a client session shows the local proxy port and byte counts.
 * The Stop Session button is added only if the session was active when m_7856_ ran; it calls
 * stopAll before returning to the parent. A third button opens a confirmation screen offering to
 * open a web page for an alternative version of the mod.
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

public class TunnelStatusScreen extends Screen {
    
    private final Screen parent;
    
    private Button closeButton;
    private Button stopButton;
    private Button alternativeModButton;
    
    public TunnelStatusScreen(Screen parent) {
        super(Component.m_237113_("Tunnel Status"));
        this.parent = parent;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        
        // Close and Stop are 120 wide, placed left and right of the centre with a gap of 5, and
        // sit 40 above the bottom. The third button is placed 110 in from the right edge at the
        // top.
        closeButton = Button.m_253074_(
            Component.m_237113_("Close"),
            button -> f_96541_.m_91152_(parent)
        ).m_252987_(f_96543_ / 2 - buttonWidth - buttonSpacing, f_96544_ - 40, buttonWidth, buttonHeight).m_253136_();
        
        stopButton = Button.m_253074_(
            Component.m_237113_("Stop Session"),
            button -> {
                // stopAll runs before leaving, so the parent screen is shown only after the stop
                // call has returned.
                TunnelManager.getInstance().stopAll();
                f_96541_.m_91152_(parent);
            }
        ).m_252987_(f_96543_ / 2 + buttonSpacing, f_96544_ - 40, buttonWidth, buttonHeight).m_253136_();
        
        alternativeModButton = Button.m_253074_(
            Component.m_237113_("§6Tunnely"),
            button -> showAlternativeModInfo()
        ).m_252987_(f_96543_ - 110, 10, 100, 20).m_253136_();
        
        m_142416_(closeButton);
        m_142416_(alternativeModButton);
        
        // The status is checked only here, so if the session ends or starts while the screen is
        // open, the set of buttons stays as it was until m_7856_ runs again.
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        if (status.active) {
            m_142416_(stopButton);
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Unlike DiagnosticsScreen, the buttons are drawn through super before the text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        
        int centerX = this.f_96543_ / 2;
        int startY = 40;
        int lineHeight = 12;
        
        graphics.m_280137_(f_96547_, "§b§lTunnel Status", centerX, 20, 0xFFFFFF);
        
        // An active session whose mode is neither host nor client matches none of these branches
        // and shows only the title.
        if (!status.active) {
            graphics.m_280137_(f_96547_, "§7Status: §cInactive", centerX, startY, 0xFFFFFF);
            graphics.m_280137_(f_96547_, "§7No active tunnel session", centerX, startY + lineHeight * 2, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§7Use §f/tunnel create §7to host", centerX, startY + lineHeight * 3, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§7Use §f/tunnel connect <token> §7to join", centerX, startY + lineHeight * 4, 0xAAAAAA);
        } else if ("host".equals(status.mode)) {
            renderHostStatus(graphics, status, centerX, startY, lineHeight);
        } else if ("client".equals(status.mode)) {
            renderClientStatus(graphics, status, centerX, startY, lineHeight);
        }
    }
    
    private void renderHostStatus(GuiGraphics graphics, TunnelManager.SessionStatus status, int centerX, int startY, int lineHeight) {
        graphics.m_280137_(f_96547_, "§7Mode: §aHost", centerX, startY, 0xFFFFFF);
        // The count comes from status, while the list below comes from a separate
        // getConnectedPeers call. Each peer gets one centred row with its sent and received
        // totals.
        graphics.m_280137_(f_96547_, "§7Connected Peers: §f" + status.peerCount, centerX, startY + lineHeight, 0xFFFFFF);
        
        int y = startY + lineHeight * 3;
        
        if (status.peerCount > 0) {
            graphics.m_280137_(f_96547_, "§7Connected Players:", centerX, y, 0xFFFFFF);
            y += lineHeight * 2;
            
            for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                String peerInfo = String.format("§f%s §7- ↑%s ↓%s",
                    peer.getPeerName(),
                    formatBytes(peer.getBytesSent()),
                    formatBytes(peer.getBytesReceived())
                );
                graphics.m_280137_(f_96547_, peerInfo, centerX, y, 0xFFFFFF);
                y += lineHeight;
            }
        } else {
            graphics.m_280137_(f_96547_, "§7No peers connected yet", centerX, y, 0xAAAAAA);
            y += lineHeight * 2;
            graphics.m_280137_(f_96547_, "§7Use §f/tunnel token §7to get the connection token", centerX, y, 0xAAAAAA);
        }
    }
    
    private void renderClientStatus(GuiGraphics graphics, TunnelManager.SessionStatus status, int centerX, int startY, int lineHeight) {
        graphics.m_280137_(f_96547_, "§7Mode: §aClient", centerX, startY, 0xFFFFFF);
        graphics.m_280137_(f_96547_, "§7Connected to: §f" + status.hostName, centerX, startY + lineHeight, 0xFFFFFF);
        
        int y = startY + lineHeight * 3;
        
        // The same local port appears twice: once as the proxy address and once as the server
        // address to add.
        graphics.m_280137_(f_96547_, "§7Local Proxy: §flocalhost:" + status.localPort, centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.m_280137_(f_96547_, "§7Data Sent: §f" + formatBytes(status.bytesSent), centerX, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.m_280137_(f_96547_, "§7Data Received: §f" + formatBytes(status.bytesReceived), centerX, y, 0xFFFFFF);
        
        y += lineHeight * 2;
        graphics.m_280137_(f_96547_, "§aAdd server: §f127.0.0.1:" + status.localPort, centerX, y, 0xFFFFFF);
        y += lineHeight;
        graphics.m_280137_(f_96547_, "§7Connect to join the host's server", centerX, y, 0xAAAAAA);
    }
    
    /**
     * Picks the largest unit the value reaches, in steps of 1024, with one decimal. For example,
     * 512 gives 512B, 1536 gives 1.5KB and 3145728 gives 3.0MB. The GB threshold 1024*1024*1024
     * still fits in an int before it is compared with the long.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }
    
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * On confirm, the page is opened through Desktop. If that throws, a fallback command is chosen
     * by os.name (win, mac, or nix/nux), and an unmatched OS or a failing command does nothing.
     * Whether or not the user confirmed, the callback returns to this screen.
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
        
        f_96541_.m_91152_(new ConfirmLinkScreen(
            (confirmed) -> {
                if (confirmed) {
                    try {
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
                f_96541_.m_91152_(this);
            },
            title,
            message,
            Component.m_237113_("Back"),
            true
        ));
    }
}
