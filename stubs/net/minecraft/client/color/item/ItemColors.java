// Stand-in for Minecraft's ItemColors (host, not rebuilt): the tint provider per item; untinted items give -1.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike i : items) {
            colors.put(i.asItem(), color);
        }
    }
}
