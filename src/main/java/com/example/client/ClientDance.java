/*
 * Registers four lane keys and handles the dance machine's network messages on the client thread.
 * An open message replaces the current screen unless a busy DanceScreen is showing; start and
 * result messages go to an open DanceScreen, and a successful start that no screen accepts is
 * answered with an abort carrying the same position and token. Step messages write a panel flash
 * time and live score, combo, life and judgment into the machine's block entity. lane maps a key
 * event to a lane index, and voice plays a chart note.
 */
package com.example.client;

import com.example.arcade.DanceChart;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.KeyBindingHelper;
import com.example.network.DanceNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of Dance Arcade: the four lane keys, the panel a step flashes on the machine, and the
 * note voices.
 *
 * <p>The four lanes are their own key bindings, bound to the four arrow keys by default and
 * re-bindable like any other; the movement keys count as lanes too.
 */
public final class ClientDance {
    static final String CATEGORY = "key.category.minigamesarcade.arcade";

    /** The four lane keys, left down up right (chart lane order). */
    public static final KeyMapping[] LANE_KEYS = new KeyMapping[4];

    /** The voice for each chart instrument. */
    private static final Map<String, Holder<SoundEvent>> VOICES = Map.ofEntries(
            Map.entry("harp", SoundEvents.NOTE_BLOCK_HARP),
            Map.entry("basedrum", SoundEvents.NOTE_BLOCK_BASEDRUM),
            Map.entry("snare", SoundEvents.NOTE_BLOCK_SNARE),
            Map.entry("hat", SoundEvents.NOTE_BLOCK_HAT),
            Map.entry("bass", SoundEvents.NOTE_BLOCK_BASS),
            Map.entry("flute", SoundEvents.NOTE_BLOCK_FLUTE),
            Map.entry("bell", SoundEvents.NOTE_BLOCK_BELL),
            Map.entry("guitar", SoundEvents.NOTE_BLOCK_GUITAR),
            Map.entry("chime", SoundEvents.NOTE_BLOCK_CHIME),
            Map.entry("xylophone", SoundEvents.NOTE_BLOCK_XYLOPHONE),
            Map.entry("iron_xylophone", SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE),
            Map.entry("cow_bell", SoundEvents.NOTE_BLOCK_COW_BELL),
            Map.entry("didgeridoo", SoundEvents.NOTE_BLOCK_DIDGERIDOO),
            Map.entry("bit", SoundEvents.NOTE_BLOCK_BIT),
            Map.entry("banjo", SoundEvents.NOTE_BLOCK_BANJO),
            Map.entry("pling", SoundEvents.NOTE_BLOCK_PLING));

    private ClientDance() {}

    public static void register() {
        // names and keys must stay in the same index order as LANE_KEYS, left, down, up, right.
        String[] names = {"left", "down", "up", "right"};
        int[] keys = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT};
        for (int i = 0; i < 4; i++) {
            // Until register runs the slots are null; lane skips null slots and falls back to the
            // movement keys.
            LANE_KEYS[i] = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                    "key.minigamesarcade.dance_" + names[i], InputConstants.Type.KEYSYM,
                    keys[i], CATEGORY));
        }

        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.OpenPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // A busy dance screen is left as it is.
                    if (context.client().screen instanceof DanceScreen s && s.busy()) return;
                    // Any other screen, an idle DanceScreen included, is replaced by a new one
                    // built from the payload.
                    context.client().setScreen(new DanceScreen(payload));
                }));

        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StartedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // onStarted reports whether the screen accepted the start; with no DanceScreen
                    // open the start counts as unhandled.
                    boolean handled = context.client().screen instanceof DanceScreen s
                            && s.onStarted(payload);
                    // An accepted start that no open screen took is handed straight back.
                    if (!handled && payload.ok()) {
                        ClientPlayNetworking.send(
                                new DanceNetworking.AbortPayload(payload.pos(), payload.token()));
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.ResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Results arriving with no DanceScreen open are dropped.
                    if (context.client().screen instanceof DanceScreen s) s.onResult(payload);
                }));

        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StepFxPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Minecraft mc = context.client();
                    // The step is ignored unless its position is loaded and holds a dance machine
                    // block entity.
                    if (mc.level == null || !mc.level.isLoaded(payload.pos())) return;
                    if (!(mc.level.getBlockEntity(payload.pos()) instanceof DanceMachineBlockEntity be)) return;
                    long now = ArcadeFrame.now();
                    // The lane is clamped so any value indexes 0 to 3; e.g. -2 flashes panel 0 and
                    // 7 flashes panel 3.
                    be.panelMs[Math.max(0, Math.min(3, payload.lane()))] = now;
                    be.liveScore = payload.score();
                    be.liveCombo = payload.combo();
                    be.liveLife = payload.life();
                    // A negative judge carries no new judgment, leaving the previous one and its
                    // time in place.
                    if (payload.judge() >= 0) {
                        be.liveJudge = payload.judge();
                        be.liveJudgeMs = now;
                    }
                }));
    }

    /** The lane a key event belongs to, or -1. */
    public static int lane(KeyEvent event) {
        // Lane keys are checked before the movement keys, so a key bound as both returns the lane
        // key's index; no match at all gives -1.
        for (int i = 0; i < 4; i++) {
            if (LANE_KEYS[i] != null && LANE_KEYS[i].matches(event.key(), event.scancode())) return i;
        }
        // The movement keys count too.
        Options options = Minecraft.getInstance().options;
        // The left, back, forward and right movement keys map to lanes 0 to 3 in the same order as
        // the lane keys.
        if (options.keyLeft.matches(event.key(), event.scancode())) return 0;
        if (options.keyDown.matches(event.key(), event.scancode())) return 1;
        if (options.keyUp.matches(event.key(), event.scancode())) return 2;
        if (options.keyRight.matches(event.key(), event.scancode())) return 3;
        return -1;
    }

    /** Plays a chart note at the chart's pitch on the record sound channel. */
    public static void voice(String instrument, int pitch, float volume) {
        // Unknown instruments fall back to harp; the note plays at the converted chart pitch, with
        // no attenuation and relative to the listener, so it sounds the same wherever the player
        // stands.
        Holder<SoundEvent> sound = VOICES.getOrDefault(instrument, SoundEvents.NOTE_BLOCK_HARP);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                sound.value().getLocation(), SoundSource.RECORDS, volume,
                DanceChart.pitch(pitch), SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }
}
