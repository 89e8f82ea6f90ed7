package org.braretec.tunnelyP2p.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyP2p.gui.TunnelyJoinScreen;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    /**
     * Only there to satisfy the Screen superclass; Mixin merges this class into TitleScreen and
     * never calls this constructor itself.
     */
    protected TitleScreenMixin(Component title) {
        super(title);
    }

    /**
     * Inject at the end of init() to add a button in the bottom-right of the main menu.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button geometry and margins
        final int margin = 6;          // padding from edges
        final int bottomSafe = 24;     // extra space kept free at the bottom
        final int btnH = 20;

        // Compute width based on label, clamp between 80 and 160
        String label = "Tunnely";
        int labelWidth = this.f_96547_.m_92895_(label) + 20;
        // Worked example: a label measuring 50 plus 20 padding gives 70, which is raised to 80;
        // anything past 160 is capped at 160.
        int btnW = Math.max(80, Math.min(160, labelWidth));

        // place in bottom-right corner, above the reserved bottom area
        int x = Math.max(margin, this.f_96543_ - margin - btnW);
        // The Math.max calls keep the button at least margin from the top and left on very small
        // windows, even if it then overlaps the reserved bottom area.
        int y = Math.max(margin, this.f_96544_ - margin - bottomSafe - btnH);

        Button button = Button.m_253074_(
                Component.m_237113_(label),
                btn -> {
                    Minecraft mc = Minecraft.m_91087_();
                    // The current title screen is handed to the new screen.
                    mc.m_91152_(new TunnelyJoinScreen(this));
                }
        ).m_252987_(x, y, btnW, btnH).m_253136_();

        this.m_142416_(button);
    }
}
