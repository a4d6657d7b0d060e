/*
 * A block item for the mini jukebox whose only added behaviour is a five-line tooltip. The lines
 * appear in a fixed order: party, hype, dance, controls, redstone.
 */
package com.example.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** The mini jukebox's item form — a {@link BlockItem} with a tooltip describing the jukebox. */
public class MiniJukeboxItem extends BlockItem {

    public MiniJukeboxItem(final Block block, final Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final List<Component> tooltipList, final TooltipFlag flag) {
        final Consumer<Component> tooltip = tooltipList::add;
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.party")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        // Two arguments fill the hype line's placeholders: 12 and Math.round(15.000001F), which
        // rounds to 15.
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.hype",
                12, Math.round(15.000001F))
                .withStyle(ChatFormatting.AQUA));
        // The dance line shares the hype line's aqua style, while the two lines below are dimmer.
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.dance").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.controls").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.redstone").withStyle(ChatFormatting.DARK_GRAY));
    }
}
