package com.example.golf;

import com.example.compat.Interact;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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
 * The putter. Hold use to draw the backswing, release to putt: the longer the hold, the harder
 * the stroke (full power after {@link #FULL_TICKS}). Sneak-use gives up the current round.
 */
public class PutterItem extends Item {
    /** Backswing ticks for a full-power putt. */
    public static final float FULL_TICKS = 30f;

    public PutterItem(Item.Properties properties) {
        super(properties);
    }

    /** Stroke power from 0 to 1 after this many ticks of backswing. */
    public static float power(float ticks) {
        // Linear in the hold time: 15 ticks give 0.5, 30 or more give 1, and zero or negative time
        // gives 0.
        return Mth.clamp(ticks / FULL_TICKS, 0f, 1f);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Sneaking turns use into giving up, and no backswing starts. Only the server quits the
        // round.
        if (player.isSecondaryUseActive()) {
            if (player instanceof ServerPlayer sp) {
                GolfManager.quit(sp, true);
            }
            return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
        }
        player.startUsingItem(hand);
        // CONSUME together with startUsingItem keeps the putter in use until release, when
        // releaseUsing reads the hold time.
        return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // As long as the key is held; the release decides the stroke.
        return 72000;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof ServerPlayer sp) {
            // Ticks held are the full duration minus what remains. For example, remaining 71985
            // gives 15 ticks, which is half power.
            GolfManager.putt(sp, getUseDuration(stack, entity) - remaining);
        }
    }
}
