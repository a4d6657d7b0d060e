package com.example.item;

import com.example.arcade.HoopManager;
import com.example.compat.Interact;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The Hoop Shot basketball. Hold use to charge, release to throw: HoopManager turns the charge
 * into the throw's speed. Only a ball stamped for the player's current round throws.
 */
public class ArcadeBasketballItem extends Item {

    public ArcadeBasketballItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Use always starts, even for a ball from another round; validBall is checked only on
        // release.
        player.startUsingItem(hand);
        return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // The bow pose shows the charge building.
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // As long as the key is held; the release decides the throw.
        return 72000;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // Server only. The charge is the ticks held, which is the full duration minus what
        // remains. A stale ball throws nothing.
        if (entity instanceof ServerPlayer sp && HoopManager.validBall(sp, stack)) {
            HoopManager.throwBall(sp, getUseDuration(stack, entity) - remaining);
        }
    }
}
