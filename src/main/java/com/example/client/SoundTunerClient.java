/*
 * Installs the client side of the sound tuner item. Registration computes the sound settings once
 * and hooks their per-tick update. It then sets SoundTunerItem.client to an anonymous
 * implementation that opens the settings screen, cycles a machine's volume with action-bar
 * feedback and a bell, shows a hint, and records a used machine. The item's client hooks exist
 * only after register has run.
 */
package com.example.client;

import com.example.client.platform.ClientTickEvents;
import com.example.item.SoundTunerItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Client registration for the sound tuner: the settings tick, the screen
 * opener (via {@link SoundTunerItem}'s client hooks), and the machine cycle.
 */
public final class SoundTunerClient {
    private SoundTunerClient() {
    }

    public static void register() {
        // Computes the derived settings once, before the first tick callback runs.
        ArcadeSoundSettings.recompute();

        ClientTickEvents.END_CLIENT_TICK.register(ArcadeSoundSettings::tick);

        SoundTunerItem.client = new SoundTunerItem.ClientHooks() {
            @Override
            public void openSettings() {
                // Open the screen on the client thread.
                Minecraft mc = Minecraft.getInstance();
                // execute queues the screen change onto the client thread.
                mc.execute(() -> mc.setScreen(new SoundTunerScreen()));
            }

            @Override
            public void cycleMachine(BlockPos primary) {
                Minecraft mc = Minecraft.getInstance();
                // cycle returns the new step, which indexes LEVEL_PERCENT.
                int step = ArcadeSoundSettings.cycle(primary);
                int pct = ArcadeSoundSettings.LEVEL_PERCENT[step];
                if (mc.player != null) {
                    // Passing true sends the message to the action bar rather than chat; a step of
                    // 0% reads as muted.
                    mc.player.displayClientMessage(pct == 0
                            ? Component.translatable("minigamesarcade.tuner.machine_muted")
                                    .withStyle(ChatFormatting.GRAY)
                            : Component.translatable("minigamesarcade.tuner.machine_volume", pct)
                                    .withStyle(ChatFormatting.AQUA), true);
                }
                // Bell feedback: muted plays at volume 0.15 and pitch 0.6; otherwise pct 50 gives
                // volume 0.20 + 0.25 = 0.45 and pitch 1.25.
                float vol = pct == 0 ? 0.15f : 0.20f + 0.50f * pct / 100f;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_BELL.value(),
                        pct == 0 ? 0.6f : 1.0f + pct / 200f, vol));
            }

            @Override
            public void hint() {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            Component.translatable("minigamesarcade.tuner.hint")
                                    .withStyle(ChatFormatting.AQUA), true);
                }
            }

            @Override
            public void usedMachine(BlockPos primary) {
                // Hands the machine position to ArcadeSoundSettings to record the use.
                ArcadeSoundSettings.noteMachine(primary);
            }
        };
    }
}
