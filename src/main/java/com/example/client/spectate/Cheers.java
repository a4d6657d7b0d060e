/*
 * Keeps up to eight recent cheers, each added with a chime, and draws them on a HUD layer that
 * drops those older than three seconds. Each rises up the right edge, fading near its end, with a
 * glyph and colour chosen by kind and the sender's name below.
 */
package com.example.client.spectate;

import com.example.client.ArcadeFrame;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Cheers for the streamer: each cheer a watcher sends pops up on the streaming player's screen,
 * rising along the right edge for three seconds with the watcher's name, and chimes once.
 */
public final class Cheers {
    private static final long LIFE_MS = 3000L;
    private static final int MAX = 8;
    /** One glyph and colour per cheer kind (0..5, SpectateNetworking accepts six). */
    private static final String[] GLYPHS = {"\u2764", "\u2605", "\u263A", "\u266B", "\u2600", "!!"};
    private static final int[] COLORS = {0xFFFF4A6A, 0xFFFFD54F, 0xFF7CFF4C, 0xFF4AE0FF, 0xFFFF9A2E, 0xFFFF3EC8};

    private record Cheer(int kind, String from, long startMs, float lane) {}

    private static final List<Cheer> ACTIVE = new ArrayList<>();

    private Cheers() {}

    public static void register() {
        HudElementRegistry.addLast(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "cheers"), Cheers::hud);
    }

    public static void add(Minecraft mc, int kind, String from) {
        // floorMod maps any kind into 0..5, so -1 becomes 5 and 7 becomes 1.
        int k = Math.floorMod(kind, GLYPHS.length);
        if (ACTIVE.size() >= MAX) ACTIVE.remove(0);
        // Lane comes from the size before adding, giving 0, 1/3 or 2/3 and an x offset of 0, 13 or
        // 26 pixels in hud; chime pitch rises 0.1 per kind.
        ACTIVE.add(new Cheer(k, from, System.currentTimeMillis(), (ACTIVE.size() % 3) / 3F));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2F + 0.1F * k, 0.5F));
    }

    public static void clear() {
        ACTIVE.clear();
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        ACTIVE.removeIf(c -> now - c.startMs() > LIFE_MS);
        for (Cheer c : ACTIVE) {
            float t = (now - c.startMs()) / (float) LIFE_MS;
            // Alpha stays full until t passes 2/3, then falls linearly; at t = 0.9 it is 76, and
            // below 8 the cheer is skipped.
            int alpha = (int) (255 * Math.min(1F, (1F - t) * 3F));
            if (alpha < 8) continue;
            int x = g.guiWidth() - 70 + (int) (c.lane() * 40);
            // y moves from 75% to 25% of the screen height over the cheer's life.
            int y = (int) (g.guiHeight() * (0.75F - 0.5F * t));
            ArcadeFrame.scaledText(g, mc.font, GLYPHS[c.kind()], x, y, 2F, ArcadeFrame.withAlpha(COLORS[c.kind()], alpha), true);
            ArcadeFrame.scaledText(g, mc.font, c.from(), x, y + 20, 0.75F,
                    ArcadeFrame.withAlpha(0xFFFFFFFF, alpha), true);
        }
    }
}
