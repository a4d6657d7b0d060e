/*
 * A key item that, when used, asks MachineOwners for a summary for the using player. Only the
 * server-side player triggers the summary, while both sides report success. Its tooltip adds three
 * lines, the first two grey and the last dark aqua.
 */
package com.example.item;

import com.example.arcade.MachineOwners;
import com.example.compat.Interact;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The owner key — right-click to get the {@link MachineOwners} summary for the player.
 */
public class OwnerKeyItem extends Item {

    public OwnerKeyItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // On the client the player is not a ServerPlayer, so the summary runs once per use, on the
        // server.
        if (player instanceof ServerPlayer serverPlayer) MachineOwners.summary(serverPlayer);
        // Success is returned on both sides with the held stack unchanged, so the key is never
        // consumed.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> compatTooltip, TooltipFlag flag) {
        final Consumer<Component> tooltip = compatTooltip::add;
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip2").withStyle(ChatFormatting.GRAY));
        // The third line is dark aqua, setting it apart from the two grey lines above.
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip3").withStyle(ChatFormatting.DARK_AQUA));
    }
}
