package com.example.prize;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Base class for the arcade novelties: adds a grey italic description line to the tooltip. */
public class NoveltyItem extends Item {

    public NoveltyItem(Properties properties) {
        super(properties);
    }

    /**
     * Adds the description line only; nothing else is appended to the tooltip.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltips, TooltipFlag flag) {
        // Each novelty needs a "<description id>.desc" translation key, or the raw key shows.
        tooltips.add(Component.translatable(getDescriptionId() + ".desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
