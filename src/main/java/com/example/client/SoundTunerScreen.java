package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The sound tuner GUI: four volume sliders (global, effects, music, attract),
 * a "mute all machines" toggle, the ESC-quits-session toggle and the holiday
 * theme switch. Does not pause singleplayer. On a short window (or under a
 * large GUI scale) the toggles share a row and the rows shrink so the panel
 * fits; on a roomy window they stay full size.
 */
public class SoundTunerScreen extends CompatScreen {
    private static final int PANEL_W = 230;
    private static final int ROW = 24;

    private int x0, y0, panelH;

    private NeonButton mute;
    private NeonButton esc;
    private NeonButton holiday;

    public SoundTunerScreen() {
        super(Component.translatable("minigamesarcade.tuner.title"));
    }

    /** A plain-knob getter/setter pair a slider row is built from. */
    private interface Getter {
        float get();
    }

    private interface Setter {
        void set(float value);
    }

    /** One volume slider bound to an ArcadeClientConfig field. */
    private final class Slider extends AbstractSliderButton {
        private final String key;
        private final Setter setter;

        Slider(int x, int y, int w, String key, Getter getter, Setter setter) {
            // The initial value is clamped to 0..1 because the slider expects that range.
            super(x, y, w, 20, Component.empty(), Mth.clamp(getter.get(), 0.0f, 1.0f));
            this.key = key;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows "off" at 0%, otherwise the rounded percentage of the raw slider value.
            int pct = (int) Math.round(value * 100.0);
            Component v = pct == 0
                    ? Component.translatable("minigamesarcade.tuner.off")
                    : Component.literal(pct + "%");
            setMessage(Component.translatable(key, v));
        }

        @Override
        protected void applyValue() {
            // Snap to 5% steps.
            float v = Math.round(value * 20.0) / 20.0f;
            setter.set(v);
            // Recomputing on each change lets the new level be heard while dragging.
            ArcadeSoundSettings.recompute();
        }
    }

    @Override
    protected void init() {
        // Row geometry: the natural 24px pitch is kept on a roomy window; on
        // a short one (or a big GUI scale) the rows — and the panel that wraps
        // them — shrink so everything stays on screen.
        int roomy = 34 + 7 * ROW + 10; // full-size stacked panel height
        // Full stacked layout needs a window at least 220 px tall.
        boolean stacked = height >= roomy + 8; // four volumes + two stacked toggles + holiday
        int rows = stacked ? 7 : 6;        // volumes + [mute, esc] + holiday
        // Otherwise six rows share the height left after 52 px of margins, clamped to 21..24. For
        // example, a height of 180 gives 128 / 6 = 21.
        final int row = stacked ? ROW : Mth.clamp((height - 8 - 44) / rows, 21, ROW);
        panelH = 34 + row * rows + 10;

        x0 = (width - PANEL_W) / 2;
        // Never closer than 4 px to the top, even if the panel is taller than the window.
        y0 = Math.max(4, (height - panelH) / 2);

        final int x = x0 + 10;
        final int w = PANEL_W - 20;
        int y = y0 + 30;

        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.global",
                () -> ArcadeClientConfig.arcadeVolume, v -> ArcadeClientConfig.arcadeVolume = v));
        y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.sfx",
                () -> ArcadeClientConfig.sfxVolume, v -> ArcadeClientConfig.sfxVolume = v));
        y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.music",
                () -> ArcadeClientConfig.musicVolume, v -> ArcadeClientConfig.musicVolume = v));
        y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.attract",
                () -> ArcadeClientConfig.attractVolume, v -> ArcadeClientConfig.attractVolume = v));
        y += row;

        final int half = (w - 6) / 2;
        // In the compact layout, mute and esc share one row at half width each, (210 - 6) / 2 =
        // 102.
        mute = addRenderableWidget(new NeonButton(x, y, stacked ? w : half, 18, muteLabel(), 0xFFFF3EC8, () -> {
            ArcadeClientConfig.muteAllMachines = !ArcadeClientConfig.muteAllMachines;
            ArcadeSoundSettings.recompute();
            labels();
        }));
        if (stacked) {
            y += row;
        }
        esc = addRenderableWidget(new NeonButton(stacked ? x : x + half + 6, y, stacked ? w : half, 18, escLabel(), 0xFF3EF0FF, () -> {
            ArcadeClientConfig.escQuitsSessions = !ArcadeClientConfig.escQuitsSessions;
            labels();
        }));
        // An extra 2 px gap separates the holiday row from the toggles.
        y += row + 2;
        holiday = addRenderableWidget(new NeonButton(x, y, half, 18, holidayLabel(), 0xFFFF4A4A, () -> {
            // Cycles auto, on, off. Any unrecognized value resets to auto.
            ArcadeClientConfig.holidayTheme = switch (ArcadeClientConfig.holidayTheme) {
                case "auto" -> "on";
                case "on" -> "off";
                default -> "auto";
            };
            labels();
        }));
        addRenderableWidget(new NeonButton(x + half + 6, y, half, 18, Component.translatable("gui.done"), 0xFF39FF6A, this::onClose));
        labels();
    }

    private Component holidayLabel() {
        return Component.translatable("minigamesarcade.tuner.holiday." + ArcadeClientConfig.holidayTheme);
    }

    private Component muteLabel() {
        return Component.translatable(ArcadeClientConfig.muteAllMachines
                ? "minigamesarcade.tuner.mute_on" : "minigamesarcade.tuner.mute_off");
    }

    private Component escLabel() {
        return Component.translatable(ArcadeClientConfig.escQuitsSessions
                ? "minigamesarcade.tuner.esc_on" : "minigamesarcade.tuner.esc_off");
    }

    private void labels() {
        mute.setMessage(muteLabel());
        esc.setMessage(escLabel());
        if (holiday != null) {
            holiday.setMessage(holidayLabel());
        }
    }

    @Override
    public void removed() {
        // Saved whichever way the screen is closed.
        ArcadeClientConfig.save();
        ArcadeSoundSettings.recompute();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // sliders must be usable mid-game
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        g.fillGradient(x0, y0, x0 + PANEL_W, y0 + panelH, 0xF01A1630, 0xF00A0812);
        // The frame colour pulses between cyan and pink on a period of about 3.8 s.
        int frame = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8, (float) (0.5 + 0.5 * Math.sin(now / 600.0)));
        g.outline(x0, y0, PANEL_W, panelH, frame);
        ArcadeFrame.neonTitle(g, font, title.getString(), width / 2.0f, y0 + 11, 1.0f, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.tuner.subtitle").getString(),
                width / 2.0f, y0 + 20, 0.7f, 0xFF8A93A8, false);
        // Widgets are drawn last so they sit on top of the panel.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
