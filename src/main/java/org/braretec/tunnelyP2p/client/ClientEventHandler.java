package org.braretec.tunnelyP2p.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Client-side event handler for automatic welcome messages and UI hints
 */
public class ClientEventHandler {
    
    /**
     * Handle client player join event (first time entering a world)
     */
    public static void onClientPlayerJoin(Minecraft client) {
        // Run async to avoid blocking
        new Thread(() -> {
            // The two-second wait runs on a throwaway thread so the client thread is not stalled;
            // an interrupt just shortens the wait.
            try {
                // Wait a bit for player to fully load
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // Thread interrupted, ignore
            }
            
            // Execute on main thread
            client.execute(() -> {
                // Config access and chat output happen inside client.execute so they run on the
                // client thread.
                try {
                    TunnelConfig config = TunnelConfig.getInstance();
                    
                    // Only show welcome message once per installation
                    if (!config.hasShownWelcomeMessage && client.f_91074_ != null) {
                        // Only in a singleplayer world (not on the main menu)
                        ClientLevel level = client.f_91073_;
                        // Requires both a loaded level and a non-null m_91092_ result; otherwise
                        // nothing is shown and the flag stays false, so the message is tried again
                        // on the next join.
                        if (level != null && client.m_91092_() != null) {
                            // Show welcome message
                            showWelcomeMessage(client);
                            
                            // Mark as shown so it doesn't appear again
                            config.hasShownWelcomeMessage = true;
                            // Persisting right away keeps the message from reappearing after a
                            // restart.
                            config.save();
                        }
                    }
                } catch (Exception e) {
                    // Silently ignore errors during join event
                }
            });
        }).start();
    }
    
    /**
     * Display welcome message with keybind hint
     */
    private static void showWelcomeMessage(Minecraft client) {
        // Re-checked because this method reads f_91074_ on every line below.
        if (client.f_91074_ == null) {
            return;
        }
        
        // Add some spacing
        client.f_91074_.m_5661_(Component.m_237113_(""), false);
        
        // Welcome header
        client.f_91074_.m_5661_(Component.m_237113_("§b§l═══════════════════════════════════"), false);
        client.f_91074_.m_5661_(Component.m_237113_("§b§l      Welcome to Tunnely P2P!"), false);
        client.f_91074_.m_5661_(Component.m_237113_("§b§l═══════════════════════════════════"), false);
        client.f_91074_.m_5661_(Component.m_237113_(""), false);
        
        // Keybind hint with hover text for additional info
        Component keyHint = Component.m_237113_("§7Press §e§l[U] §7to open the §bTunnely Management Screen")
            .m_6270_(Style.f_131099_.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                Component.m_237113_("§7You can also use §f/tunnel §7commands\n§7or change the keybind in Controls"))));
        
        client.f_91074_.m_5661_(keyHint, false);
        client.f_91074_.m_5661_(Component.m_237113_(""), false);
        
        // Feature highlights
        client.f_91074_.m_5661_(Component.m_237113_("§7Features:"), false);
        client.f_91074_.m_5661_(Component.m_237113_("§8• §aCreate P2P tunnels §7for your singleplayer worlds"), false);
        client.f_91074_.m_5661_(Component.m_237113_("§8• §aConnect to friends §7without port forwarding"), false);
        client.f_91074_.m_5661_(Component.m_237113_("§8• §aNetwork diagnostics §7and troubleshooting tools"), false);
        
        client.f_91074_.m_5661_(Component.m_237113_(""), false);
        
        // Help hint with /tunnel command
        Component helpHint = Component.m_237113_("§7Tip: Use §f/tunnel help §7for all commands")
            .m_6270_(Style.f_131099_
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tunnel "))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                    Component.m_237113_("§7Click to type /tunnel command")))
            );
        
        client.f_91074_.m_5661_(helpHint, false);
        
        // Footer
        client.f_91074_.m_5661_(Component.m_237113_("§b§l═══════════════════════════════════"), false);
        client.f_91074_.m_5661_(Component.m_237113_(""), false);
    }
}
