// Stand-in for Minecraft's BlockItemStateProperties (host, not rebuilt): block-state property values an item places with.
package net.minecraft.world.item.component;

import java.util.Map;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
