/*
 * A hub screen for the tunnel session, with two layouts chosen by TunnelManager's session status.
 * When no session is active, it shows input boxes for max peers, TTL and game port, plus create
 * and paste-to-connect buttons. During a session it shows copy-token (host only) and stop buttons.
 * Most actions work by sending "tunnel ..." chat commands through the local player's connection,
 * and the command reports its own outcome. Each tick compares the session mode with layoutMode and
 * rebuilds the widgets when they differ. Short result messages go through showSuccess/showError
 * and fade after a tick countdown.
 */
package org.braretec.tunnelyP2p.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.PeerConnection;

public class TunnelyManagementScreen extends Screen {
    private final Screen parent;
    
    // UI Widgets
    private Button createServerButton;
    private Button connectButton;
    private Button copyTokenButton;
    private Button stopButton;
    private Button diagnosticsButton;
    private Button statusScreenButton;
    private Button advancedScreenButton;
    private Button reloadConfigButton;
    private Button closeButton;
    
    // Input fields
    private EditBox maxPeersInput;
    private EditBox ttlInput;
    private EditBox portInput;
    
    private int scrollOffset = 0;
    /**
     * statusMessage, statusMessageTimer and statusIsError are always set together by showSuccess
     * or showError; the text is drawn only while the timer is above zero.
     */
    private String statusMessage = "";
    private int statusMessageTimer = 0;
    private boolean statusIsError = false;
    /** The session mode the widgets were built for; a tick that sees another one rebuilds them. */
    private String layoutMode;

    public TunnelyManagementScreen(Screen parent) {
        super(Component.m_237113_("Tunnely Management"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int centerX = this.f_96543_ / 2;
        int buttonWidth = 150;
        int buttonHeight = 20;
        int inputWidth = 60;
        int spacing = 4;
        int startY = 60;
        
        // The layout is fixed from the status taken at init, so it must be rebuilt through
        // m_232761_ whenever the session starts or stops.
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        // Recorded before any widget is built so the tick comparison matches the layout chosen
        // just below.
        layoutMode = status.mode;
        
        // Create Server Section
        if (!status.active) {
            // Max Peers input
            maxPeersInput = new EditBox(this.f_96547_, centerX - 180, startY, inputWidth, buttonHeight, Component.m_237113_("Max Peers"));
            // Defaults to 4; the two-character cap keeps typed values at 99 or less before the
            // 1–32 check in createTunnelServer.
            maxPeersInput.m_94144_("4");
            maxPeersInput.m_94199_(2);
            this.m_142416_(maxPeersInput);
            
            // TTL input
            ttlInput = new EditBox(this.f_96547_, centerX - 100, startY, inputWidth, buttonHeight, Component.m_237113_("TTL"));
            // Defaults to 3600 seconds; five characters allow up to 99999, and values above 86400
            // are rejected later.
            ttlInput.m_94144_("3600");
            ttlInput.m_94199_(5);
            this.m_142416_(ttlInput);
            
            // Port input
            portInput = new EditBox(this.f_96547_, centerX - 20, startY, inputWidth, buttonHeight, Component.m_237113_("MC Port"));
            // Left empty, the port becomes -1 in createTunnelServer and the create command is sent
            // without a port argument.
            portInput.m_94144_("");
            portInput.m_94199_(5);
            portInput.m_257771_(Component.m_237113_("Auto"));
            this.m_142416_(portInput);
            
            // Create button
            createServerButton = Button.m_253074_(Component.m_237113_("§aCreate Server"), button -> {
                createTunnelServer();
            }).m_252987_(centerX + 60, startY, buttonWidth, buttonHeight).m_253136_();
            this.m_142416_(createServerButton);
            
            startY += buttonHeight + spacing + 10;
            
            // Connect button (paste clipboard)
            connectButton = Button.m_253074_(Component.m_237113_("§bConnect (Paste)"), button -> {
                connectFromClipboard();
            }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_();
            this.m_142416_(connectButton);
            
            startY += buttonHeight + spacing + 15;
        } else {
            // Active session buttons
            if ("host".equals(status.mode)) {
                // Copy token button
                copyTokenButton = Button.m_253074_(Component.m_237113_("§e📋 Copy Token"), button -> {
                    copyTokenToClipboard();
                }).m_252987_(centerX - buttonWidth - spacing / 2, startY, buttonWidth, buttonHeight).m_253136_();
                this.m_142416_(copyTokenButton);
            }
            
            // Stop button
            stopButton = Button.m_253074_(Component.m_237113_("§cStop Session"), button -> {
                stopSession();
            }).m_252987_(centerX + spacing / 2, startY, buttonWidth, buttonHeight).m_253136_();
            this.m_142416_(stopButton);
            
            startY += buttonHeight + spacing + 15;
        }
        
        // Utility buttons
        int utilY = startY;
        
        diagnosticsButton = Button.m_253074_(Component.m_237113_("§6Run Diagnostics"), button -> {
            runDiagnostics();
        }).m_252987_(centerX - buttonWidth - spacing / 2, utilY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(diagnosticsButton);
        
        statusScreenButton = Button.m_253074_(Component.m_237113_("§bStatus Screen"), button -> {
            openStatusScreen();
        }).m_252987_(centerX + spacing / 2, utilY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(statusScreenButton);
        
        utilY += buttonHeight + spacing;
        
        advancedScreenButton = Button.m_253074_(Component.m_237113_("§9Advanced Screen"), button -> {
            openAdvancedScreen();
        }).m_252987_(centerX - buttonWidth - spacing / 2, utilY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(advancedScreenButton);
        
        reloadConfigButton = Button.m_253074_(Component.m_237113_("§7Reload Config"), button -> {
            reloadConfig();
        }).m_252987_(centerX + spacing / 2, utilY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(reloadConfigButton);
        
        // Close button
        closeButton = Button.m_253074_(Component.m_237113_("Close"), button -> {
            this.m_7379_();
        }).m_252987_(centerX - 60, this.f_96544_ - 30, 120, buttonHeight).m_253136_();
        this.m_142416_(closeButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        
        // Widgets are drawn before the text, so the labels and messages below appear on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.f_96543_ / 2;
        int lineHeight = 12;
        
        // Title
        graphics.m_280137_(this.f_96547_, "§b§lTunnely Management", centerX, 15, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, "§7Quick access to all tunnel commands", centerX, 28, 0xAAAAAA);
        
        // Status line
        TunnelManager.SessionStatus status = TunnelManager.getInstance().getStatus();
        int statusY = 42;
        if (!status.active) {
            graphics.m_280137_(this.f_96547_, "§7Status: §cInactive", centerX, statusY, 0xFFFFFF);
        } else if ("host".equals(status.mode)) {
            String statusText = String.format("§7Status: §aHosting §7│ Peers: §f%d", status.peerCount);
            graphics.m_280137_(this.f_96547_, statusText, centerX, statusY, 0xFFFFFF);
        } else if ("client".equals(status.mode)) {
            graphics.m_280137_(this.f_96547_, "§7Status: §aConnected §7│ Host: §f" + status.hostName, centerX, statusY, 0xFFFFFF);
        }
        
        // Create server section labels
        if (!status.active) {
            // Labels sit at y 49, just above the input boxes placed at startY 60.
            int labelY = 49;
            graphics.m_280488_(this.f_96547_, "§7Max Peers", centerX - 180, labelY, 0xAAAAAA);
            graphics.m_280488_(this.f_96547_, "§7TTL (sec)", centerX - 100, labelY, 0xAAAAAA);
            graphics.m_280488_(this.f_96547_, "§7MC Port", centerX - 20, labelY, 0xAAAAAA);
        }
        
        // Status message
        if (statusMessageTimer > 0) {
            int color = statusIsError ? 0xFF5555 : 0x55FF55;
            graphics.m_280137_(this.f_96547_, statusMessage, centerX, this.f_96544_ - 50, color);
        }
        
        // Quick status info at the bottom
        this.renderQuickStatus(graphics, status, centerX, lineHeight);
    }
    
    /**
     * Draws nothing for an inactive session. A host lists at most two peers with sent/received
     * totals. If peerCount is 5, it shows two peer lines and then "...and 3 more". The overflow
     * count comes from status.peerCount, not from the peer list. A client sees its local proxy
     * port and byte totals.
     */
    private void renderQuickStatus(GuiGraphics graphics, TunnelManager.SessionStatus status, int centerX, int lineHeight) {
        int startY = this.f_96544_ - 85;
        
        if (!status.active) {
            return;
        }
        
        // Divider
        graphics.m_280137_(this.f_96547_, "\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", centerX, startY, 0x555555);
        startY += lineHeight;
        
        if ("host".equals(status.mode)) {
            if (status.peerCount > 0) {
                graphics.m_280137_(this.f_96547_, "§7Connected Players:", centerX, startY, 0xFFFFFF);
                startY += lineHeight;
                
                int count = 0;
                for (PeerConnection peer : TunnelManager.getInstance().getConnectedPeers()) {
                    if (count >= 2) break;
                    String peerInfo = String.format("§f%s §7↑%s ↓%s", 
                            peer.getPeerName(),
                            formatBytes(peer.getBytesSent()),
                            formatBytes(peer.getBytesReceived()));
                    graphics.m_280137_(this.f_96547_, peerInfo, centerX, startY, 0xFFFFFF);
                    startY += lineHeight;
                    count++;
                }
                
                if (status.peerCount > 2) {
                    graphics.m_280137_(this.f_96547_, "§7...and " + (status.peerCount - 2) + " more", centerX, startY, 0xAAAAAA);
                }
            } else {
                graphics.m_280137_(this.f_96547_, "§7No peers connected", centerX, startY, 0xAAAAAA);
            }
        } else if ("client".equals(status.mode)) {
            graphics.m_280137_(this.f_96547_, "§7Proxy: §flocalhost:" + status.localPort, centerX, startY, 0xFFFFFF);
            startY += lineHeight;
            graphics.m_280137_(this.f_96547_, "§7↑ " + formatBytes(status.bytesSent) + " §8│ §7↓ " + formatBytes(status.bytesReceived), centerX, startY, 0xFFFFFF);
        }
    }
    
    /**
     * Example: boxes 4, 3600 and empty send "tunnel create 4 3600". Filling the port with 25565
     * sends "tunnel create 4 3600 25565". A port of 0 or a negative value is left out of the
     * command like an empty one. A non-numeric entry in any box ends in "Invalid input values".
     */
    private void createTunnelServer() {
        try {
            int maxPeers = Integer.parseInt(maxPeersInput.m_94155_());
            long ttl = Long.parseLong(ttlInput.m_94155_());
            int mcPort = portInput.m_94155_().isEmpty() ? -1 : Integer.parseInt(portInput.m_94155_());
            
            if (maxPeers < 1 || maxPeers > 32) {
                showError("Max peers must be between 1-32");
                return;
            }
            
            if (ttl < 60 || ttl > 86400) {
                showError("TTL must be between 60-86400 seconds");
                return;
            }
            
            // Execute command
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // With no player or no connection, nothing is sent and no message is shown.
            if (player != null && player.f_108617_ != null) {
                String cmd = mcPort > 0 
                        ? String.format("tunnel create %d %d %d", maxPeers, ttl, mcPort)
                        : String.format("tunnel create %d %d", maxPeers, ttl);
                player.f_108617_.m_246623_(cmd);
                
                // The command reports the actual result; the layout is rebuilt on the tick that
                // sees the session start.
                showSuccess("Creating tunnel server...");
            }
        } catch (NumberFormatException e) {
            showError("Invalid input values");
        }
    }
    
    /**
     * Reads Minecraft's clipboard and falls back to the AWT system clipboard only when the first
     * read throws. It then sends "tunnel connect" with the trimmed text, and fails early with a
     * message when there is no player or the clipboard is empty.
     */
    private void connectFromClipboard() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        
        if (player == null || player.f_108617_ == null) {
            showError("Must be a player to connect");
            return;
        }
        
        String token = null;
        try {
            token = mc.f_91068_.m_90876_();
        } catch (Throwable ignored) {
            try {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                Object data = cb.getData(DataFlavor.stringFlavor);
                token = data != null ? data.toString() : null;
            } catch (Exception ignored2) {}
        }
        
        if (token == null || token.trim().isEmpty()) {
            showError("Clipboard is empty");
            return;
        }
        
        // Use command to connect
        player.f_108617_.m_246623_("tunnel connect " + token.trim());
        
        // The layout is rebuilt on the tick that sees the connection.
        showSuccess("Connecting to host...");
    }
    
    /**
     * Only a hosting session has a token. The success message appears only after a copy call
     * returns: first Minecraft's clipboard, then the AWT clipboard if that throws. "Failed to copy
     * token" appears when both fail.
     */
    private void copyTokenToClipboard() {
        TunnelManager manager = TunnelManager.getInstance();
        if (!manager.isHosting()) {
            showError("Not hosting a server");
            return;
        }

        String token = manager.getActiveServer().getConnectionToken();
        Minecraft mc = Minecraft.m_91087_();
        
        try {
            mc.f_91068_.m_90911_(token);
            showSuccess("Token copied to clipboard!");
        } catch (Throwable ignored) {
            try {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                if (toolkit != null) {
                    Clipboard clipboard = toolkit.getSystemClipboard();
                    if (clipboard != null) {
                        clipboard.setContents(new StringSelection(token), null);
                        showSuccess("Token copied to clipboard!");
                        return;
                    }
                }
            } catch (Throwable ignored2) {}
            showError("Failed to copy token");
        }
    }
    
    /**
     * The rebuild is queued through execute right after stopAll, instead of waiting for the tick
     * to notice the mode change.
     */
    private void stopSession() {
        TunnelManager.getInstance().stopAll();
        showSuccess("Session stopped");
        Minecraft.m_91087_().execute(this::m_232761_);
    }
    
    /**
     * Each sub-screen gets this screen's parent rather than this screen.
     */
    private void runDiagnostics() {
        Minecraft.m_91087_().m_91152_(new DiagnosticsScreen(parent));
    }
    
    private void openStatusScreen() {
        Minecraft.m_91087_().m_91152_(new TunnelStatusScreen(parent));
    }
    
    private void openAdvancedScreen() {
        Minecraft.m_91087_().m_91152_(new AdvancedStatusScreen(parent));
    }
    
    private void reloadConfig() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_108617_ != null) {
            player.f_108617_.m_246623_("tunnel config reload");
            showSuccess("Config reloaded");
        }
    }
    
    private void showSuccess(String message) {
        this.statusMessage = "§a" + message;
        this.statusIsError = false;
        this.statusMessageTimer = 100;
    }
    
    private void showError(String message) {
        this.statusMessage = "§c" + message;
        this.statusIsError = true;
        this.statusMessageTimer = 100;
    }
    
    /**
     * Steps up by powers of 1024 with one decimal: 1023 gives "1023B", 1536 gives "1.5KB", 1048576
     * gives "1.0MB"; the decimal separator follows the default locale.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
        return String.format("%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
    
    @Override
    public void m_7379_() {
        // Both the Close button and this override hand control back to the parent screen.
        this.f_96541_.m_91152_(this.parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    @Override
    public void m_86600_() {
        super.m_86600_();
        
        // Each box is null until an inactive layout has been built, so each is checked before
        // m_94120_ is called.
        if (maxPeersInput != null) maxPeersInput.m_94120_();
        if (ttlInput != null) ttlInput.m_94120_();
        if (portInput != null) portInput.m_94120_();
        
        // The message shows for 100 ticks, five seconds, however fast frames are drawn.
        if (statusMessageTimer > 0) statusMessageTimer--;
        // A session started or stopped, here or by a command, so the widgets are rebuilt for it.
        if (!TunnelManager.getInstance().getStatus().mode.equals(layoutMode)) this.m_232761_();
    }
}
