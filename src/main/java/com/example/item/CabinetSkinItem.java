/*
 * An item bound to one CabinetSkin, fixed at construction and read back through skin(), with a
 * single grey tooltip line.
 */
package com.example.item;

import com.example.block.CabinetSkin;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A cabinet skin item, carrying the {@link CabinetSkin} it applies to a cabinet.
 */
public class CabinetSkinItem extends Item {

    private final CabinetSkin skin;

    public CabinetSkinItem(CabinetSkin skin, Item.Properties properties) {
        super(properties);
        // The skin is final and has no setter, so an item always applies the same skin.
        this.skin = skin;
    }

    /** Which skin this item applies. */
    public CabinetSkin skin() { return skin; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipList, TooltipFlag flag) {
        final Consumer<Component> tooltip = tooltipList::add;
        // The key does not depend on the skin, so every skin item shows the same line.
        tooltip.accept(Component.translatable("minigamesarcade.skin.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
