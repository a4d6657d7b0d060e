// Stand-in for Minecraft's PaintingVariant (host, not rebuilt): a painting's size and texture.
package net.minecraft.world.entity.decoration;

import net.minecraft.resources.ResourceLocation;

public record PaintingVariant(int width, int height, ResourceLocation assetId) {
    public int area() {
        return width * height;
    }
}
