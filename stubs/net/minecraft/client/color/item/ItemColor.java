// Stand-in for Minecraft's ItemColor (host, not rebuilt): the tint of an item model's layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
