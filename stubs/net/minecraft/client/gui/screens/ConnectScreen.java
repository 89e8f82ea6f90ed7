/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Plain stand-in of the game client joining a server: it opens a socket to the address, sends the
 * player's name and shows what the server answers.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private String status = "Connecting to the server...";

    private ConnectScreen(Screen parent) {
        super(Component.m_237113_("Connecting"));
        this.parent = parent;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.m_91152_(screen);
        screen.connect(minecraft, address);
    }

    /**
     * Connects and reads on the calling thread, blocking up to five seconds each for the connect
     * and the answer; the game connects on a background thread and speaks its own packet protocol,
     * not a bare name line.
     */
    private void connect(Minecraft minecraft, ServerAddress address) {
        String hello = minecraft.m_91094_().m_92546_() + "\n";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.m_171863_(), address.m_171866_()), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(hello.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder answer = new StringBuilder();
            int b;
            while (answer.length() < hello.length() - 1 && (b = in.read()) != -1 && b != '\n') {
                answer.append((char) b);
            }
            status = "Connected to " + address.m_171863_() + ":" + address.m_171866_() + ", server answered: " + answer;
        } catch (IOException e) {
            status = "Connection failed: " + e.getMessage();
        }
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 120, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(f_96547_, status, f_96543_ / 2, f_96544_ / 2 - 50, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
