// Stand-in for Minecraft's DeltaTracker (host, not rebuilt): the partial tick of a frame; the stand-in frame is always a whole tick.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
