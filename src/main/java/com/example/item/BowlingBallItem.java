package com.example.item;

import com.example.arcade.BowlingManager;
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
 * The bowling ball. Hold use to charge (the facing when the charge starts sets the aim, turning
 * during it sets the hook), release to bowl. A ball that rolls leaves the hand; the lane hands out
 * the next one. Only a ball stamped for the player's current game bowls.
 */
public class BowlingBallItem extends Item {

    public BowlingBallItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The charge start, which fixes the aim, is recorded only for a valid ball on the server.
        // The hand still goes into use either way.
        if (player instanceof ServerPlayer sp && BowlingManager.validBall(sp, stack)) {
            BowlingManager.beginCharge(sp);
        }
        player.startUsingItem(hand);
        return Interact.holder(InteractionResult.CONSUME, stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // As long as the key is held; the release decides the throw.
        return 72000;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // The ball leaves the hand only when throwBall reports a roll; a failed throw keeps it in
        // the stack.
        if (entity instanceof ServerPlayer sp && BowlingManager.validBall(sp, stack)
                && BowlingManager.throwBall(sp, getUseDuration(stack, entity) - remaining)) {
            stack.shrink(1);
        }
    }
}
