/*
 * A tablet item that, when used on the server, sends the player the list of games to spectate and
 * plays a short note. The client does nothing but report success, so the stack is kept. Two
 * tooltip lines describe it.
 */
package com.example.item;

import com.example.compat.Interact;
import com.example.network.SpectateNetworking;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The spectator tablet — right-click sends the player the list of games to spectate and plays a
 * short note. See {@link SpectateNetworking}.
 */
public class SpectatorTabletItem extends Item {

    public SpectatorTabletItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server-side player passes this check, so the list is sent and the sound played
        // once per use.
        if (player instanceof ServerPlayer serverPlayer) {
            SpectateNetworking.sendTabletList(serverPlayer);
            // With a null player argument the sound reaches every nearby listener, including the
            // user. It plays at volume 0.4 and pitch 1.8.
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.4F, 1.8F);
        }
        // Success on both sides with the held stack returned unchanged, so the tablet is not used
        // up.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> compatTooltip, TooltipFlag flag) {
        final Consumer<Component> tooltip = compatTooltip::add;
        tooltip.accept(Component.translatable("item.minigamesarcade.spectator_tablet.tooltip1").withStyle(ChatFormatting.GRAY));
        // The second line is dark aqua; the first is grey.
        tooltip.accept(Component.translatable("item.minigamesarcade.spectator_tablet.tooltip2").withStyle(ChatFormatting.DARK_AQUA));
    }
}
