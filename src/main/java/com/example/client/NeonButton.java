package com.example.client;

import com.example.client.compat.GuiGraphicsExtractor;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Arcade-style button: a glowing accent outline, a dark gradient body, a hover
 * pulse and an optional 0.75x tag column on the right.
 * An active button glows its accent, then plays a short white flash on press.
 */
public class NeonButton extends AbstractButton {

    private final Runnable action;
    private final int accent;
    /**
     * An empty supplier means no tag column, and the label gets the full width.
     */
    private Supplier<String> tag = () -> "";
    private long hoverSinceMs;
    /**
     * -1 means no press yet; renderWidget only flashes when this is at least 0.
     */
    private long pressedAtMs = -1;
    private boolean wasHot;

    public NeonButton(int x, int y, int w, int h, Component message, int accent, Runnable action) {
        super(x, y, w, h, message);
        this.accent = accent;
        this.action = action;
    }

    /** Optional small column on the right of the label (prices, bets, stats). */
    public NeonButton tag(Supplier<String> tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public void onPress() {
        // The timestamp is set before running the action, so the flash still shows if the action
        // changes screens or state.
        pressedAtMs = ArcadeFrame.now();
        action.run();
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Layered retro note plus a quiet click.
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 1.6f, 0.7f));
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.2f));
    }

    @Override
    protected void renderWidget(GuiGraphics compatGraphics, int mouseX, int mouseY, float partialTick) {
        GuiGraphicsExtractor g = GuiGraphicsExtractor.of(compatGraphics);
        long now = ArcadeFrame.now();
        boolean hot = active && isHoveredOrFocused();
        // Remember when the pointer arrived so the pulse starts fresh, and tick once.
        if (hot && !wasHot) {
            hoverSinceMs = now;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.9f, 0.15f));
        }
        wasHot = hot;

        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        int col = active ? accent : 0xFF4A4A5A;  // disabled buttons go grey and read as off

        // Glow: three increasingly translucent outline strokes around the button,
        // breathing with the pulse while hovered.
        float pulse = !hot ? 0 : 0.5f + 0.5f * (float) Math.sin((now - hoverSinceMs) / 130.0);
        if (active) {
            // Each outer ring gets alpha base / i, so ring 3 is a third of ring 1. Hovered base
            // runs 50..120, idle is 22.
            int base = hot ? (int) (50 + 70 * pulse) : 22;
            for (int i = 3; i >= 1; i--) {
                g.outline(x - i, y - i, w + i * 2, h + i * 2,
                        ArcadeFrame.withAlpha(col, base / i));
            }
        }

        // Body: dark gradient, slightly lifted when active.
        g.fillGradient(x, y, x + w, y + h,
                active ? 0xFF161624 : 0xFF0E0E12, 0xFF07070B);
        // Faint accent wash, stronger and pulsing while hovered.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                ArcadeFrame.withAlpha(col, hot ? (int) (40 + 40 * pulse) : (active ? 18 : 6)));
        // Specular top seam, stronger while hovered.
        g.fill(x + 1, y + 1, x + w - 1, y + 2,
                ArcadeFrame.withAlpha(0xFFFFFF, hot ? 80 : 24));

        // Frame in the accent color, dimmed when disabled.
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(col, active ? 255 : 0x90));

        // White flash right after the press, fading out over 200ms.
        long sincePress = now - pressedAtMs;
        // The -1 sentinel means never pressed, and it blocks a flash on the first frame.
        if (pressedAtMs >= 0 && sincePress < 200) {
            float fading = 1.0f - sincePress / 200f;
            g.fill(x, y, x + w, y + h,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (160 * fading)));
        }

        Font font = Minecraft.getInstance().font;
        String label = getMessage().getString();
        int ty = y + (h - 8) / 2;
        int tx = x + 10;

        // Labels stay on one line: shrink uniformly (down to 0.5x) only when the
        // text would otherwise overflow the space left beside the tag.
        String tagText = tag.get();
        // Space left for the label: 10 px left inset plus 3 px right margin, minus the tag drawn
        // at 0.75x with a 4 px gap. A 40 px tag on an 80 px button leaves 80 - 13 - 34 = 33.
        float avail = w - 13 - (tagText.isEmpty() ? 0 : font.width(tagText) * 0.75f + 4);
        int textW = font.width(label);
        // Shrink is floored at 0.5x, so a very long label can still overflow. The max(1, ...)
        // keeps an empty label from dividing by zero.
        float fit = textW > avail ? Math.max(0.5f, avail / Math.max(1, textW)) : 1f;

        if (hot) g.text(font, ">", x + 3 + (int) (pulse * 2), ty, col, true);
        g.pose().pushMatrix();
        // A scaled label is re-centred vertically on its 8 px glyph height times fit. At full size
        // it sits on the normal baseline ty.
        g.pose().translate(tx, fit < 1f ? y + h / 2f - 4 * fit : ty);
        g.pose().scale(fit, fit);
        if (hot) {
            // Hovered labels render white with a soft glow.
            ArcadeFrame.glowText(g, font, label, 0, 0, 0xFFFFFFFF, 0x40);
        } else {
            g.text(font, label, 0, 0, active
                            ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.45f) : 0xFF6A6A7A, true);
        }
        g.pose().popMatrix();

        if (!tagText.isEmpty()) {
            g.pose().pushMatrix();
            // Right-aligns the 0.75x tag 5 px from the button's right edge. The 1.5 offset roughly
            // centres the smaller glyphs on the label line.
            g.pose().translate(x + w - 5 - font.width(tagText) * 0.75f, ty + 1.5f);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, tagText, 0, 0, active
                    ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.25f) : 0xFF5A5A6A, true);
            g.pose().popMatrix();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
