/*
 * Shows a scrollable report of network checks. When the screen is first set up, it starts
 * NetworkDiagnostics.runDiagnostics on a new thread and draws a loading message until the result
 * comes back through f_96541_.execute, which sets report and clears isLoading. Each draw of a
 * finished report lays out the sections from a top offset shifted by scrollOffset and measures the
 * total height they took. From that height it recomputes maxScroll and re-clamps scrollOffset. The
 * wheel and key handlers move scrollOffset only while maxScroll is above zero, and the Refresh
 * button repeats the whole run.
 */
package org.braretec.tunnelyP2p.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics;

public class DiagnosticsScreen extends Screen {
    
    private final Screen parent;
    private NetworkDiagnostics.DiagnosticReport report;
    /**
     * Starts true so that the first m_7856_ call launches a run. The worker's result task sets it
     * false, and runDiagnostics sets it true again on refresh.
     */
    private boolean isLoading = true;
    
    private Button closeButton;
    private Button refreshButton;
    
    // Scrolling support
    private int scrollOffset = 0;
    /**
     * Both are written only by the report-drawing path in m_88315_. The input handlers read
     * maxScroll as the latest frame left it, so before any report is drawn it is still zero and
     * scroll input goes to super.
     */
    private int maxScroll = 0;
    private int contentHeight = 0;
    
    /**
     * These leave room above the viewport for the title and below it for the buttons at f_96544_ -
     * 30. With f_96544_ = 240 the viewport spans 35 to 195, which is 160 high.
     */
    private static final int TOP_MARGIN = 35;
    private static final int BOTTOM_MARGIN = 45;
    
    public DiagnosticsScreen(Screen parent) {
        super(Component.m_237113_("Network Diagnostics"));
        this.parent = parent;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int buttonWidth = 100;
        int buttonHeight = 20;
        int buttonSpacing = 5;
        
        // Both buttons are 100 wide with a gap of 5 on each side of the centre. Close spans
        // f_96543_/2 - 105 to f_96543_/2 - 5 and Refresh spans f_96543_/2 + 5 to f_96543_/2 + 105,
        // both 30 above the bottom. Close calls m_7379_, which returns to parent.
        closeButton = Button.m_253074_(
            Component.m_237113_("Close"),
            button -> m_7379_()
        ).m_252987_(f_96543_ / 2 - buttonWidth - buttonSpacing, f_96544_ - 30, buttonWidth, buttonHeight).m_253136_();
        m_142416_(closeButton);
        
        refreshButton = Button.m_253074_(
            Component.m_237113_("§6Refresh"),
            button -> runDiagnostics()
        ).m_252987_(f_96543_ / 2 + buttonSpacing, f_96544_ - 30, buttonWidth, buttonHeight).m_253136_();
        m_142416_(refreshButton);
        
        // A run is launched only while no report has arrived yet, so later m_7856_ calls keep the
        // current report. Refresh is the way to get a new one.
        if (isLoading) {
            runDiagnostics();
        }
    }
    
    private void runDiagnostics() {
        // Resets the scroll to the top so that a new, possibly shorter report is not shown at the
        // old offset. The loading branch of m_88315_ takes over until the result task runs.
        isLoading = true;
        scrollOffset = 0;
        // The checks run on a separate thread, and report and isLoading are assigned inside the
        // task passed to f_96541_.execute rather than on the worker itself. A null result leaves
        // report null, which m_88315_ shows as a failure.
        new Thread(() -> {
            NetworkDiagnostics.DiagnosticReport newReport = NetworkDiagnostics.runDiagnostics();
            f_96541_.execute(() -> {
                report = newReport;
                isLoading = false;
            });
        }).start();
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        
        int centerX = this.f_96543_ / 2;
        int lineHeight = 11;
        int startY = 20;
        
        graphics.m_280137_(f_96547_, "§b§lNetwork Diagnostics", centerX, startY, 0xFFFFFF);
        
        // While loading, and when the run produced no report, only a message is drawn and
        // maxScroll and scrollOffset keep their old values. Both branches still call super so the
        // buttons appear.
        if (isLoading) {
            graphics.m_280137_(f_96547_, "§eRunning diagnostics...", centerX, startY + 40, 0xFFFFFF);
            graphics.m_280137_(f_96547_, "§7This may take a few seconds", centerX, startY + 52, 0xAAAAAA);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        
        if (report == null) {
            graphics.m_280137_(f_96547_, "§cFailed to run diagnostics", centerX, startY + 40, 0xFF5555);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        
        int viewportTop = TOP_MARGIN;
        int viewportBottom = f_96544_ - BOTTOM_MARGIN;
        int viewportHeight = viewportBottom - viewportTop;
        
        // m_280588_ receives the viewport rectangle, and m_280618_ follows right after the
        // content, so the scroll indicators and buttons are drawn after it.
        graphics.m_280588_(0, viewportTop, f_96543_, viewportBottom);
        
        // Content starts at the viewport top shifted up by scrollOffset. With an offset of 40, the
        // first heading is drawn at 35 - 40 = -5.
        int actualStartY = viewportTop - scrollOffset;
        contentHeight = renderDiagnostics(graphics, centerX, actualStartY, lineHeight);
        
        graphics.m_280618_();
        
        // The extra 20 lets the end of the content scroll past the bottom edge. For example, a
        // viewport of 160 and content of 300 give maxScroll 300 - 160 + 20 = 160, while content of
        // 120 gives 0 and no indicators. Clamping scrollOffset here corrects it when a refresh or
        // resize shrinks maxScroll.
        maxScroll = Math.max(0, contentHeight - viewportHeight + 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        
        if (maxScroll > 0) {
            renderScrollIndicators(graphics, viewportTop, viewportBottom);
        }
        
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws every section in a fixed top-to-bottom order, with labels at centerX - 180 and values
     * 100 to the right, advancing y after each row. It returns the height used (the final y minus
     * startY), which does not depend on the scroll position.
     */
    private int renderDiagnostics(GuiGraphics graphics, int centerX, int startY, int lineHeight) {
        int y = startY;
        int leftCol = centerX - 180;
        
        // === IP Section ===
        graphics.m_280488_(f_96547_, "§e§lIP Information", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        // Local IPv4
        graphics.m_280488_(f_96547_, "§7Local IPv4:", leftCol, y, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "§f" + (report.localIP != null ? report.localIP : "Unknown"), leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        // Public IPv4
        graphics.m_280488_(f_96547_, "§7Public IPv4:", leftCol, y, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "§f" + (report.publicIP != null ? report.publicIP : "Unknown"), leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        // Local IPv6
        graphics.m_280488_(f_96547_, "§7Local IPv6:", leftCol, y, 0xAAAAAA);
        // IPv6 values go through truncateIPv6 so that long addresses fit in the value column. A
        // null IPv6 shows as Not available, while a null IPv4 shows as Unknown.
        String ipv6Display = report.localIPv6 != null 
            ? truncateIPv6(report.localIPv6) 
            : "Not available";
        graphics.m_280488_(f_96547_, "§f" + ipv6Display, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        // Public IPv6
        graphics.m_280488_(f_96547_, "§7Public IPv6:", leftCol, y, 0xAAAAAA);
        String pubIPv6Display = report.publicIPv6 != null 
            ? truncateIPv6(report.publicIPv6) 
            : "Not available";
        graphics.m_280488_(f_96547_, "§f" + pubIPv6Display, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        // IPv6 availability indicator
        if (report.hasPublicIPv6) {
            graphics.m_280488_(f_96547_, "§a⚡ IPv6 Available - NAT bypass possible!", leftCol, y, 0x55FF55);
            y += lineHeight + 2;
        }
        
        y += 2;
        
        // === Connectivity Section ===
        graphics.m_280488_(f_96547_, "§e§lConnectivity", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        graphics.m_280488_(f_96547_, "§7Internet (IPv4):", leftCol, y, 0xAAAAAA);
        String inet4 = report.hasInternet ? "§a✓ Connected" : "§c✗ No connection";
        graphics.m_280488_(f_96547_, inet4, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.m_280488_(f_96547_, "§7Internet (IPv6):", leftCol, y, 0xAAAAAA);
        String inet6 = report.hasIPv6Internet ? "§a✓ Connected" : "§c✗ No connection";
        graphics.m_280488_(f_96547_, inet6, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        // === NAT & Firewall Section ===
        graphics.m_280488_(f_96547_, "§e§lNAT & Firewall", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        graphics.m_280488_(f_96547_, "§7NAT Type:", leftCol, y, 0xAAAAAA);
        String natStatus = report.behindNAT ? "§e⚠ Behind NAT" : "§a✓ Direct";
        graphics.m_280488_(f_96547_, natStatus, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        if (report.natType != null) {
            graphics.m_280488_(f_96547_, "§7NAT Category:", leftCol, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, "§f" + report.natType.getDescription(), leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
        }
        
        // The mapping block needs both a STUN success and a mapped address. Otherwise a warning
        // row appears only when behindNAT is set, and nothing is shown when it is not.
        if (report.stunOk && report.mappedPublicIP != null) {
            graphics.m_280488_(f_96547_, "§7STUN Mapping:", leftCol, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, "§f" + report.mappedPublicIP + ":" + report.mappedPublicPort, leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            graphics.m_280488_(f_96547_, "§7Port Preserving:", leftCol, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, report.stunPortPreserving ? "§aYes" : "§cNo", leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            graphics.m_280488_(f_96547_, "§7Varies Across Servers:", leftCol, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, report.stunMappingVaries ? "§eYes" : "§aNo", leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
            
            // STUN reliability
            graphics.m_280488_(f_96547_, "§7STUN Reachability:", leftCol, y, 0xAAAAAA);
            // stunReliability is treated as a fraction and scaled by 100 with no decimals. For
            // example, stunSuccessful 3, stunTotal 4 and stunReliability 0.75 give 3/4 (75%).
            String reliability = String.format("%d/%d (%.0f%%)", 
                report.stunSuccessful, report.stunTotal, report.stunReliability * 100);
            graphics.m_280488_(f_96547_, "§f" + reliability, leftCol + 100, y, 0xFFFFFF);
            y += lineHeight;
        } else if (report.behindNAT) {
            graphics.m_280488_(f_96547_, "§7STUN:", leftCol, y, 0xAAAAAA);
            graphics.m_280488_(f_96547_, "§cNo response (UDP blocked?)", leftCol + 100, y, 0xFF5555);
            y += lineHeight;
        }
        
        graphics.m_280488_(f_96547_, "§7UPnP:", leftCol, y, 0xAAAAAA);
        String upnp = report.upnpAvailable ? "§a✓ Available" : "§c✗ Not available";
        graphics.m_280488_(f_96547_, upnp, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight;
        
        graphics.m_280488_(f_96547_, "§7Firewall:", leftCol, y, 0xAAAAAA);
        String firewall = report.firewallDetected ? "§e⚠ Detected" : "§a✓ None detected";
        graphics.m_280488_(f_96547_, firewall, leftCol + 100, y, 0xFFFFFF);
        y += lineHeight + 4;
        
        // Available ports
        if (!report.availablePorts.isEmpty()) {
            graphics.m_280488_(f_96547_, "§7Available Ports:", leftCol, y, 0xAAAAAA);
            StringBuilder ports = new StringBuilder();
            for (int i = 0; i < Math.min(5, report.availablePorts.size()); i++) {
                if (i > 0) ports.append(", ");
                ports.append(report.availablePorts.get(i));
            }
            graphics.m_280488_(f_96547_, "§f" + ports.toString(), leftCol + 100, y, 0xFFFFFF);
            y += lineHeight + 4;
        }
        
        y += 4;
        
        // === Recommendation Section ===
        graphics.m_280488_(f_96547_, "§6§lRecommendation", leftCol, y, 0xFFFFFF);
        y += lineHeight + 2;
        
        String recommendation = report.getRecommendation();
        // Wraps at 50 characters. Each resulting line adds lineHeight, so a long recommendation
        // raises the returned height and therefore maxScroll.
        String[] lines = wrapText(recommendation, 50);
        for (String line : lines) {
            graphics.m_280488_(f_96547_, "§7" + line, leftCol, y, 0xAAAAAA);
            y += lineHeight;
        }
        
        return y - startY;
    }
    
    /**
     * Strings over 35 characters become their first 32 characters plus ..., which is exactly 35. A
     * 39-character address becomes 35 characters, and one of exactly 35 passes unchanged.
     */
    private String truncateIPv6(String ipv6) {
        if (ipv6.length() > 35) {
            return ipv6.substring(0, 32) + "...";
        }
        return ipv6;
    }
    
    /**
     * Greedy word wrap on single spaces; text already within maxLength comes back as one line. The
     * check counts 1 for the separator even before the first word, so a word of exactly maxLength
     * gets its own line. A word longer than a line is emitted whole and never split. Example with
     * maxLength 5: aaa bbb becomes aaa then bbb, since 3 + 3 + 1 = 7 exceeds 5.
     */
    private String[] wrapText(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return new String[]{text};
        }
        
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        List<String> lines = new ArrayList<>();
        
        for (String word : words) {
            if (current.length() + word.length() + 1 <= maxLength) {
                if (current.length() > 0) current.append(" ");
                current.append(word);
            } else {
                if (current.length() > 0) {
                    lines.add(current.toString());
                    // The word that did not fit starts the next line.
                    current = new StringBuilder(word);
                } else {
                    // Reached only when current is empty and the word alone exceeds the limit. The
                    // word is added as its own line and current stays empty.
                    lines.add(word);
                }
            }
        }
        
        // Flushes the last partial line, which the loop never adds itself.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        
        return lines.toArray(new String[0]);
    }
    
    /**
     * Arrows appear only on sides with hidden content: up while scrollOffset is above 0, and down
     * while it is below maxScroll.
     */
    private void renderScrollIndicators(GuiGraphics graphics, int viewportTop, int viewportBottom) {
        int centerX = this.f_96543_ / 2;
        int indicatorWidth = 200;
        
        if (scrollOffset > 0) {
            graphics.m_280137_(f_96547_, "§7▲ Scroll up for more", centerX, viewportTop + 2, 0xAAAAAA);
        }
        
        if (scrollOffset < maxScroll) {
            graphics.m_280137_(f_96547_, "§7▼ Scroll down for more", centerX, viewportBottom - 12, 0xAAAAAA);
        }
        
        if (maxScroll > 0) {
            int scrollBarHeight = viewportBottom - viewportTop;
            int scrollBarX = this.f_96543_ - 8;
            int scrollBarY = viewportTop;
            
            // A track 4 wide spans the viewport height, 8 in from the right edge.
            graphics.m_280509_(scrollBarX, scrollBarY, scrollBarX + 4, scrollBarY + scrollBarHeight, 0x80000000);
            
            // The thumb's size is the viewport's share of viewport plus scroll range, with a
            // minimum of 20; a viewport of 160 and maxScroll 160 give 160*160/320 = 80. Its top
            // moves across the remaining 80 in proportion to scrollOffset, so an offset of 80 puts
            // it at viewportTop + 40. maxScroll is above zero here, so the division is defined.
            int thumbHeight = Math.max(20, scrollBarHeight * scrollBarHeight / (scrollBarHeight + maxScroll));
            int thumbY = scrollBarY + (int)((float)scrollOffset / maxScroll * (scrollBarHeight - thumbHeight));
            graphics.m_280509_(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbHeight, 0xFF888888);
        }
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll > 0) {
            // A positive delta lowers scrollOffset, by 15 per unit, and the int cast truncates, so
            // a delta of 0.5 moves it by 7. The result is clamped to the range 0 to maxScroll and
            // the event is consumed.
            int scrollAmount = (int)(delta * -15);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + scrollAmount));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (maxScroll > 0) {
            // Codes 264 and 265 step by 15, 266 and 267 step by 60, and 268 and 269 jump to the
            // top or to maxScroll. Other codes, or any key when nothing scrolls, go to super.
            switch (keyCode) {
                case 264 -> {
                    scrollOffset = Math.min(maxScroll, scrollOffset + 15);
                    return true;
                }
                case 265 -> {
                    scrollOffset = Math.max(0, scrollOffset - 15);
                    return true;
                }
                case 266 -> {
                    scrollOffset = Math.max(0, scrollOffset - 60);
                    return true;
                }
                case 267 -> {
                    scrollOffset = Math.min(maxScroll, scrollOffset + 60);
                    return true;
                }
                case 268 -> {
                    scrollOffset = 0;
                    return true;
                }
                case 269 -> {
                    scrollOffset = maxScroll;
                    return true;
                }
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void m_7379_() {
        // Returns to the screen given at construction.
        f_96541_.m_91152_(parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
