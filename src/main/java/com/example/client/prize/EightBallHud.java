package com.example.client.prize;

import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;
import com.example.client.compat.RenderPipelines;
import com.example.client.platform.ClientPlayNetworking;
import com.example.prize.EnderEightBallItem;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The Ender Eight Ball reveal on the HUD.
 *
 * The server sends the answer and a tone in a reveal payload. The {@code eight_ball_window}
 * sprite opens in place, the {@code eight_ball_die} sprite, tinted by the tone, rises out of it
 * with an ease-out and a wobble that settles, and the answer fades in wrapped across the die.
 * After the hold time everything fades out. {@link #hud} is registered as the last HUD element.
 */
public final class EightBallHud {

    private EightBallHud() {}

    /** The window sprite. */
    private static final ResourceLocation WINDOW = ResourceLocation.fromNamespaceAndPath(
            "minigamesarcade", "textures/gui/eight_ball_window.png");
    /** The die sprite, tinted per tone. */
    private static final ResourceLocation DIE = ResourceLocation.fromNamespaceAndPath(
            "minigamesarcade", "textures/gui/eight_ball_die.png");
    /**
     * Sprite textures are square, 128 px per side; blit scales this to the target size, so size 64
     * draws at 0.5.
     */
    private static final int TEX = 128;

    /**
     * Phase lengths in milliseconds. The whole reveal lasts HOLD_MS + FADE_MS = 4800 ms from
     * arrival, after which the answer is cleared.
     */
    private static final long OPEN_MS = 350;
    private static final long RISE_MS = 1100;
    private static final long HOLD_MS = 4200;
    private static final long FADE_MS = 600;

    /** Die colours indexed by the server-rolled tone. */
    private static final int[] DIE_TINT = {0xFFFFFFFF, 0xFFB8FFD0, 0xFFFFC0C8, 0xFFB0FFF6};
    /** Answer text colours indexed by the same tone. */
    private static final int[] TEXT = {0xFFF2F4FF, 0xFFD8FFE4, 0xFFFFE0E4, 0xFFDAFFFA};

    /**
     * Null means nothing is shown. It is written only on the client thread, through execute, so
     * the HUD callback never sees a half-updated reveal.
     */
    private static @Nullable Component answer;
    private static int tone;
    private static long startMs;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EnderEightBallItem.RevealPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    answer = payload.answer();
                    // floorMod keeps any server tone, even a negative one, inside the tint tables.
                    // For example, -1 becomes 3. TEXT must stay as long as DIE_TINT.
                    tone = Math.floorMod(payload.tone(), DIE_TINT.length);
                    // A new payload restarts the animation from the open phase, replacing any
                    // reveal still on screen.
                    startMs = Util.getMillis();
                }));
        HudElementRegistry.addLast(ResourceLocation.fromNamespaceAndPath(
                "minigamesarcade", "eight_ball_reveal"), EightBallHud::hud);
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (answer == null || mc.player == null) {
            return;
        }
        long age = Util.getMillis() - startMs;
        // Once hold and fade are over, the answer is dropped, so later frames return at the null
        // check.
        if (age > HOLD_MS + FADE_MS) {
            answer = null;
            return;
        }
        // Fade goes from 1 down to 0 over FADE_MS. At age 4500 it is 1 - 300/600 = 0.5.
        float fade = age > HOLD_MS ? 1F - (age - HOLD_MS) / (float) FADE_MS : 1F;

        float open = ease(Mth.clamp(age / (float) OPEN_MS, 0F, 1F));
        // Capped at 132 px. On short screens it is 42% of the height, so a 240 px tall GUI gives
        // 100.
        int size = (int) Math.min(132F, g.guiHeight() * 0.42F);
        float cx = g.guiWidth() / 2F;
        float cy = g.guiHeight() * 0.36F;

        // The window grows in place from 55% to full size while it fades in.
        float ws = size * (0.55F + 0.45F * open);
        blit(g, WINDOW, cx, cy, ws, 0F, alpha(0xFFFFFFFF, open * fade));

        // The die starts rising once the window is 60% through opening.
        float rise = Mth.clamp((age - OPEN_MS * 0.6F) / (float) RISE_MS, 0F, 1F);
        // The die starts at age 0.6 * 350 = 210 ms. Before that, only the window is drawn.
        if (rise <= 0F) {
            return;
        }
        float r = ease(rise);
        // A wobble that dies down as the die settles.
        float wobble = (1F - r) * 0.5F * (float) Math.sin(age / 90.0);
        // The die grows from 45% to 82% of the window size while moving up into place.
        float ds = size * (0.45F + 0.37F * r);
        // The die starts 12% of size below centre and rises to the window centre as r reaches 1.
        float dy = (1F - r) * size * 0.12F;
        blit(g, DIE, cx, cy + dy, ds, wobble, alpha(DIE_TINT[tone], (0.15F + 0.85F * r) * fade));

        // The answer fades in over the last part of the rise, wrapped to half the die's size.
        float words = Mth.clamp((rise - 0.55F) / 0.45F, 0F, 1F) * fade;
        // Text below 2% visibility is skipped. alpha() would otherwise still draw it at its
        // minimum of 4.
        if (words > 0.02F) {
            Font font = mc.font;
            float textScale = size >= 110 ? 0.75F : 0.6F;
            // The wrap width is in unscaled font pixels. Dividing by textScale makes the scaled
            // lines span half the die.
            int wrap = (int) (ds * 0.5F / textScale);
            List<FormattedCharSequence> lines = font.split(answer, wrap);
            float lineH = (font.lineHeight + 1) * textScale;
            // Centre the block of lines slightly above the die's middle.
            float top = cy + dy - ds * 0.14F - (lines.size() - 1) * lineH * 0.5F;
            int color = alpha(TEXT[tone], words);
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx, top);
            pose.rotate(wobble);
            pose.scale(textScale, textScale);
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                // Each line is centred on x = 0, which translate placed at cx, so the rotation
                // pivots on the block's centre.
                g.text(font, line, -font.width(line) / 2, i * (font.lineHeight + 1), color, false);
            }
            pose.popMatrix();
        }
    }

    /** Draw a 128px sprite centred at (cx,cy), scaled to {@code size} px and rotated. The quad
     *  spans -64..64 so the rotation pivots around the sprite's centre. */
    private static void blit(GuiGraphicsExtractor g, ResourceLocation tex, float cx, float cy,
                             float size, float rotation, int argb) {
        // Skips sprites that are too small or nearly invisible. alpha() never returns below 4, so
        // the alpha test only skips colours passed in directly.
        if (size < 1F || (argb >>> 24) < 4) {
            return;
        }
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate(rotation);
        float s = size / TEX;
        pose.scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -TEX / 2, -TEX / 2, 0, 0, TEX, TEX, TEX, TEX, argb);
        pose.popMatrix();
    }

    /** {@code argb}'s alpha scaled by {@code a}, never below 4. */
    private static int alpha(int argb, float a) {
        int al = (int) ((argb >>> 24) * Mth.clamp(a, 0F, 1F));
        // The floor of 4 keeps text from going fully transparent. RGB passes through unchanged.
        return (Math.max(al, 4) << 24) | (argb & 0x00FFFFFF);
    }

    /** Ease-out cubic. */
    private static float ease(float x) {
        // Ease-out cubic: ease(0.5) = 0.875, so most of the motion happens early.
        return 1F - (1F - x) * (1F - x) * (1F - x);
    }
}
