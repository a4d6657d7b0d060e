/*
 * A block item for a plush that can also be worn: Equipable with a head slot lets it go on a
 * player's head. An optional lang key adds one purple italic tooltip line.
 */
package com.example.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A plush block item, wearable in the head slot, with an optional tooltip line.
 */
public class PlushItem extends BlockItem implements Equipable {

    /** Lang key of the extra tooltip line; null for none. */
    private final @Nullable String tooltipKey;

    public PlushItem(Block block, Item.Properties properties, @Nullable String tooltipKey) {
        super(block, properties);
        // A null key means the item adds no tooltip line of its own.
        this.tooltipKey = tooltipKey;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // The slot is always HEAD whatever the stack, so every plush is worn as a hat.
        return EquipmentSlot.HEAD;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipList, TooltipFlag flag) {
        final Consumer<Component> tooltip = tooltipList::add;
        // With a null key nothing is added, and the tooltip keeps only the default lines.
        if (tooltipKey != null) tooltip.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }
}
