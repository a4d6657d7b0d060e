package com.example.prize;

import com.example.compat.Interact;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The sticky hand: right-click flings a {@link StickyHandEntity} that grabs what it hits and reels
 * back. The item waits on a cooldown until the hand is back (the entity clears it on delivery).
 */
public class StickyHandItem extends NoveltyItem {
    /** Covers the hand's whole lifetime, so only one is ever out; a lost hand frees it by itself. */
    private static final int OUT_TICKS = 160;

    public StickyHandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server) {
            // Only the server flings the hand.
            server.addFreshEntity(StickyHandEntity.fling(server, player));
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.6F, 1.4F);
            // The cooldown is set on the server only, and the game sends it on to the client.
            player.getCooldowns().addCooldown(this, OUT_TICKS);
        }
        // The stack is not consumed. The item stays in hand, locked by the cooldown.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
