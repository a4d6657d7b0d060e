/*
 * Lets a player edit a neon sign's two text lines and pick its color, then sends the result to the
 * server. The constructor clamps the incoming color index. init builds the two edit boxes, one
 * swatch button per palette slot, and the Done and Cancel buttons; each swatch only stores its
 * index in the shared color field. Rendering reads that field for the live preview and the
 * selection outline, and done packages the sanitized lines, the position and the color into an
 * update payload.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.DecorNetworking;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Editor for a neon sign: two text lines plus a color picker. */
public class NeonSignEditScreen extends CompatScreen {

    /** Panel size in GUI units. */
    private static final int W = 220, H = 150;

    private final BlockPos pos;
    private final String initial1, initial2;
    private int color;
    private EditBox line1, line2;
    private int x0, y0;

    public NeonSignEditScreen(BlockPos pos, String line1, String line2, int color) {
        super(Component.translatable("minigamesarcade.neon_sign.title"));
        this.pos = pos;
        this.initial1 = line1;
        this.initial2 = line2;
        // floorMod keeps the index in 0..COUNT-1 even for negative or too-large values, so -1
        // becomes COUNT-1 and the swatch highlight always lands on an existing swatch.
        this.color = Math.floorMod(color, NeonPalette.COUNT);
    }

    @Override
    protected void init() {
        x0 = width / 2 - W / 2;
        // The +10 shifts the panel down to match the cabinet drawn H - 10 tall.
        y0 = height / 2 - H / 2 + 10;

        line1 = new EditBox(font, x0 + 20, y0 + 52, W - 40, 14,
                Component.translatable("minigamesarcade.neon_sign.line1"));
        line1.setMaxLength(NeonPalette.MAX_LENGTH);
        // The max length is set before the value, so initial text longer than the limit is cut to
        // fit.
        line1.setValue(initial1);
        line2 = new EditBox(font, x0 + 20, y0 + 70, W - 40, 14,
                Component.translatable("minigamesarcade.neon_sign.line2"));
        line2.setMaxLength(NeonPalette.MAX_LENGTH);
        line2.setValue(initial2);
        addRenderableWidget(line1);
        addRenderableWidget(line2);
        setInitialFocus(line1);

        // Swatches sit in one centered row whose width is COUNT times 20 plus a 3-unit gap between
        // neighbours. With 8 swatches that is 181, so the row starts at x0 + 110 - 90 = x0 + 20.
        // The same numbers are repeated in extractRenderState for the selection outline, so change
        // both together.
        int sw = 20, gap = 3;
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        int sx = x0 + W / 2 - total / 2;
        for (int i = 0; i < NeonPalette.COUNT; i++) {
            final int idx = i;
            // Slots past the end of COLORS get a white accent and a star label instead of a
            // palette color. The lambda captures idx, a fresh copy per iteration, so each button
            // sets its own index.
            int accent = i < NeonPalette.COLORS.length ? NeonPalette.COLORS[i] : 0xFFFFFFFF;
            String tag = i < NeonPalette.COLORS.length ? "" : "★";
            addRenderableWidget(new NeonButton(sx + i * (sw + gap), y0 + 92, sw, 14,
                    Component.literal(tag), accent, () -> color = idx));
        }

        addRenderableWidget(new NeonButton(x0 + W / 2 - 84, y0 + 114, 80, 16,
                Component.translatable("minigamesarcade.neon_sign.done"), 0xFF39FF6A, this::done));
        addRenderableWidget(new NeonButton(x0 + W / 2 + 4, y0 + 114, 80, 16,
                Component.translatable("minigamesarcade.neon_sign.cancel"), 0xFFFF5252, this::onClose));
    }

    /**
     * Closing alone, as Cancel does, sends nothing, so the edits are discarded.
     */
    private void done() {
        // sanitize both lines before sending
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(pos,
                NeonPalette.sanitize(line1.getValue()), NeonPalette.sanitize(line2.getValue()), color));
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // first enter in line 1 jumps to line 2 (we have no multiline box)
            if (getFocused() == line1) { setFocused(line2); return true; }
            done();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Rainbow animates over time, offset per line; other picks use their palette color. */
    private int previewColor(int index) {
        if (color >= NeonPalette.RAINBOW) return ArcadeFrame.rainbow(ArcadeFrame.now(), index * 0.15f);
        return NeonPalette.COLORS[color];
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + W, y0 + H - 10,
                title.getString(), 0);
        // live preview of the sign above the two edit boxes, in the picker's current color
        int px = x0 + 20, py = y0 + 6;
        g.fill(px, py, px + W - 40, py + 40, 0xFF0A0614);
        g.outline(px, py, W - 40, 40, ArcadeFrame.withAlpha(previewColor(0), 0x80));
        // The boxes are created in init, so before that the preview falls back to the
        // constructor's text.
        String l1 = line1 == null ? initial1 : line1.getValue();
        String l2 = line2 == null ? initial2 : line2.getValue();
        ArcadeFrame.scaledText(g, font, l1, px + (W - 40) / 2f, py + 7, 1.2f, previewColor(0), true);
        ArcadeFrame.scaledText(g, font, l2, px + (W - 40) / 2f, py + 22, 1.2f, previewColor(1), true);
        // The cabinet and preview are drawn before the widgets and the highlight after them, so
        // the outline sits on top of the swatch buttons.
        super.extractRenderState(g, mouseX, mouseY, a);  // widgets: boxes, swatches, buttons
        // highlight the selected swatch
        int sw = 20, gap = 3;
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        int sx = x0 + W / 2 - total / 2 + color * (sw + gap);
        // The outline starts 2 units left of and above the swatch at y0 + 92 and is 4 units larger
        // than its 20 by 14 size, leaving a 2-unit frame on every side.
        g.outline(sx - 2, y0 + 90, sw + 4, 18, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }
}
