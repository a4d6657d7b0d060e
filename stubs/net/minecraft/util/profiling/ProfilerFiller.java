// Stand-in for Minecraft's ProfilerFiller (host, not rebuilt): profiling sections are accepted and not measured.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that records nothing. */
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
