// Stand-in for Minecraft's SoundEngine (host, not rebuilt): the volume calculation for one sound that a client mixin joins; nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private float calculateVolume(SoundInstance sound) {
        // The volume of the sound's source is not applied here; Minecraft multiplies by it before
        // clamping.
        return Math.max(0.0F, Math.min(1.0F, sound.getVolume()));
    }
}
