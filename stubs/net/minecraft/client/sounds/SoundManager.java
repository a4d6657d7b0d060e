// Stand-in for Minecraft's SoundManager (host, not rebuilt): keeps every sound played, ticks the tickable ones and knows which are still active; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /** Every sound played, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof TickableSoundInstance t && t.isStopped()) {
            return;
        }
        // A sound with zero volume still counts as active here; Minecraft does not start it unless
        // canStartSilent is true.
        if (sound.isLooping() || sound instanceof TickableSoundInstance) {
            active.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    /** A looping or tickable sound still playing (one-shot sounds end at once here). */
    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Ticks the tickable sounds and drops the stopped ones (the client tick calls this). */
    public void tick() {
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) {
                    t.tick();
                }
                if (t.isStopped()) {
                    active.remove(s);
                }
            }
        }
    }
}
