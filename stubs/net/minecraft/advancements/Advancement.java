// Stand-in for Minecraft's Advancement (host, not rebuilt): the criterion names and requirement groups read from data.
package net.minecraft.advancements;

import java.util.List;

public record Advancement(List<String> criteria, List<List<String>> requirements) {
}
