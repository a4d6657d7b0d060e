// Stand-in for Minecraft's TickableSoundInstance (host, not rebuilt): a sound ticked by the sound manager while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
