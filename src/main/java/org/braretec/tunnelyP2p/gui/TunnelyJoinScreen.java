package org.braretec.tunnelyP2p.gui;

import java.awt.Desktop;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyP2p.TunnelManager;

public class TunnelyJoinScreen extends Screen {
    private final Screen parent;
    private EditBox tokenBox;
    /**
     * Drawn centred under the title line only when non-empty; the leading § code sets its colour
     * (c red, e yellow, a green).
     */
    private String status = "";
    private Button openMpBtn;
    private Button copyAddrBtn;
    private Button alternativeModButton;
    private int localPort = 25999;

    public TunnelyJoinScreen(Screen parent) {
        super(Component.m_237113_("Tunnely - Join"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Widget rows sit at y, y + 26 and y + 52, so the whole block moves with a quarter of the
        // screen height.
        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 4 + 40;

        this.tokenBox = new EditBox(this.f_96547_, centerX - 150, y, 300, 20, Component.m_237113_("Enter connection token"));
        // Limits the token box to 4096 characters.
        this.tokenBox.m_94199_(4096);
        this.tokenBox.m_93692_(true);
        this.m_142416_(this.tokenBox);

        // Replaces the box text with the trimmed clipboard text; a null clipboard or any throwable
        // leaves the box as it was.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Paste"), b -> {
            try {
                String clip = Minecraft.m_91087_().f_91068_.m_90876_();
                if (clip != null) this.tokenBox.m_94144_(clip.trim());
            } catch (Throwable ignored) {
            }
        }).m_252987_(centerX - 150, y + 26, 60, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Join"), b -> doJoin()).m_252987_(centerX - 84, y + 26, 60, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.f_96541_.m_91152_(this.parent)).m_252987_(centerX + 6, y + 26, 60, 20).m_253136_());

        this.openMpBtn = Button.m_253074_(Component.m_237113_("Open Multiplayer"), b -> openMultiplayer()).m_252987_(centerX - 150, y + 52, 140, 20).m_253136_();
        // Set from isConnected() when the widgets are built; doJoin sets it to true again after a
        // connect that returns.
        this.openMpBtn.f_93623_ = TunnelManager.getInstance().isConnected();
        this.m_142416_(this.openMpBtn);
        this.copyAddrBtn = Button.m_253074_(Component.m_237113_("Copy Address"), b -> copyAddress()).m_252987_(centerX + 10, y + 52, 140, 20).m_253136_();
        this.copyAddrBtn.f_93623_ = TunnelManager.getInstance().isConnected();
        this.m_142416_(this.copyAddrBtn);

        this.alternativeModButton = Button.m_253074_(Component.m_237113_("§6Tunnely"), button -> {
            showAlternativeModInfo();
        }).m_252987_(this.f_96543_ - 110, 10, 100, 20).m_253136_();
        this.m_142416_(this.alternativeModButton);
    }

    /**
     * A blank or whitespace-only token stops here with a red message and no connect attempt.
     */
    private void doJoin() {
        String token = this.tokenBox.m_94155_();
        if (token == null || token.trim().isEmpty()) {
            this.status = "§cPlease enter a token";
            return;
        }
        token = token.trim();
        // Name and UUID fallbacks: with no user, or a failure reading it, the name stays "Player";
        // a missing or unparsable UUID string is replaced below by a name-based UUID from the
        // UTF-8 bytes of "OfflinePlayer:" + name, so "Player" always maps to the same UUID.
        String name = "Player";
        UUID uuid = null;
        try {
            User user = Minecraft.m_91087_().m_91094_();
            if (user != null) {
                name = user.m_92546_();
                String uuidStr = user.m_92545_();
                try {
                    uuid = (uuidStr != null && !uuidStr.isEmpty()) ? UUID.fromString(uuidStr) : null;
                } catch (IllegalArgumentException ignored) {
                    uuid = null;
                }
            }
        } catch (Throwable ignored) {
        }
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        // Shown before the connect step runs, so the yellow text stays up until that step sets
        // success or failure.
        this.status = "§eConnecting...";
        // Effectively final copies so the lambda can capture the values after token, name and uuid
        // were reassigned above.
        String tokenFinal = token;
        String playerName = name;
        UUID playerUuid = uuid;
        Minecraft.m_91087_().execute(() -> {
            try {
                TunnelManager.getInstance().connectToHost(tokenFinal, this.localPort, playerUuid, playerName);
                this.status = "§aConnected! Use 127.0.0.1:" + this.localPort + " in Multiplayer.";
                if (this.openMpBtn != null) this.openMpBtn.f_93623_ = true;
                if (this.copyAddrBtn != null) this.copyAddrBtn.f_93623_ = true;
                // The clipboard copy happens before the game connection starts, so the address is
                // still on the clipboard if that connection is left.
                copyAddress();

                Minecraft mc = Minecraft.m_91087_();
                ServerAddress addr = ServerAddress.m_171864_("127.0.0.1:" + this.localPort);
                ServerData data = new ServerData("Tunnely P2P", "127.0.0.1:" + this.localPort, false);
                ConnectScreen.m_278792_(this, mc, addr, data, false);
            } catch (Exception e) {
                // Any exception from connecting keeps the screen open with its message; the two
                // address buttons keep their state.
                this.status = "§cFailed: " + e.getMessage();
            }
        });
    }

    /**
     * The multiplayer list gets this screen's parent as its own parent, so backing out of it skips
     * this screen.
     */
    private void openMultiplayer() {
        Minecraft.m_91087_().m_91152_(new JoinMultiplayerScreen(this.parent));
    }

    /**
     * A failing clipboard write is dropped with no status change.
     */
    private void copyAddress() {
        try {
            Minecraft.m_91087_().f_91068_.m_90911_("127.0.0.1:" + this.localPort);
        } catch (Throwable ignored) {
        }
    }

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

        // Whether or not the link is confirmed, the callback returns to this screen. On confirm it
        // tries Desktop.browse first. If that throws, it runs a launcher chosen from os.name:
        // rundll32 for "win", open for "mac", xdg-open for "nix"/"nux". Any other OS name, or a
        // failing launcher, opens nothing.
        this.f_96541_.m_91152_(new ConfirmLinkScreen(confirmed -> {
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
                    } catch (Exception ignored) {}
                }
            }
            this.f_96541_.m_91152_(this);
        }, title, message, Component.m_237113_("Back"), true));
    }

    /**
     * Drawing order is background, title, "Token:" label, then the widgets through super, then the
     * status line last.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(graphics);
        Font font = this.f_96547_;
        int centerX = this.f_96543_ / 2;
        graphics.m_280653_(font, this.f_96539_, centerX, this.f_96544_ / 4 + 10, 0xFFFFFF);
        graphics.m_280056_(font, "Token:", centerX - 150, this.f_96544_ / 4 + 28, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, delta);
        if (this.status != null && !this.status.isEmpty()) {
            graphics.m_280653_(font, Component.m_237113_(status), centerX, this.f_96544_ / 4 + 60, 0xFFFFFF);
        }
    }
}
