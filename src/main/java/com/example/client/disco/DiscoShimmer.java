package com.example.client.disco;

import com.example.client.ArcadeSoundSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * One lamp's shimmer bed: swells to its target volume, holds while it keeps being fed, and fades
 * to silence once it stops being fed. Fades on the client alone — the rig never has to remember to stop it.
 */
final class DiscoShimmer extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
    private final BlockPos pos;
    private final Level level;
    /**
     * Volume the bed swells toward while it is being fed; whoever feeds it is expected to reset
     * fed to 0 each time.
     */
    float target;
    float pitchTarget = 0.82f;
    float gain;
    /**
     * Ticks since the last feed; once past 5 the shimmer switches to dying and never recovers on
     * its own.
     */
    int fed;
    boolean dying;

    DiscoShimmer(SoundEvent sound, BlockPos pos, Level level) {
        super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.pos = pos.immutable();
        this.level = level;
        looping = true;
        delay = 0;
        attenuation = Attenuation.LINEAR;
        relative = false;
        x = pos.getX() + 0.5;
        y = pos.getY() + 0.35;
        z = pos.getZ() + 0.5;
        volume = 0;
        pitch = pitchTarget;
    }

    /**
     * Lets the sound start at volume 0 so it can swell in, instead of being dropped as inaudible.
     */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public int arcadeKind() {
        return 2;
    }

    @Override
    public net.minecraft.core.BlockPos arcadePos() {
        return pos;
    }

    @Override
    public void tick() {
        // A world change leaves this sound tied to a level that is gone, so it stops at once with
        // no fade.
        if (Minecraft.getInstance().level != level) {
            stop();
            return;
        }
        // Starts fading once more than 5 ticks pass without being fed.
        if (++fed > 5) {
            dying = true;
        }
        float t = dying ? 0f : target;
        // Swell slowly, die quicker.
        float step = dying ? 0.04f : 0.03f;
        // Moves gain at most one step per tick and never overshoots. A target of 0.6 at 0.03 per
        // tick takes 20 ticks; fading from 0.6 at 0.04 takes 15.
        gain = gain < t ? Math.min(t, gain + step) : Math.max(t, gain - step);
        volume = gain;
        // Glide the pitch toward its target.
        pitch += (pitchTarget - pitch) * 0.1f;
        // Stops only once it is dying and effectively silent, so a bed at target 0 that is still
        // being fed keeps running.
        if (dying && gain <= 1.0e-4f) {
            stop();
        }
    }
}
