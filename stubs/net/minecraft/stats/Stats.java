// Stand-in for Minecraft's Stats (host, not rebuilt): the stat types the mod uses.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();

    private Stats() {
    }
}
