package com.example.platform;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * {@code UseBlockCallback} equivalent: right click on a block, fired from
 * {@code RightClickBlock}.
 */
public final class UseBlockCallback {

    /**
     * Listeners are invoked in order until one returns a non-PASS result.
     */
    public static final Event<Callback> EVENT = new Event<>();

    private UseBlockCallback() {
    }

    /** A non-{@code PASS} result cancels the interaction. */
    @FunctionalInterface
    public interface Callback {
        /**
         * A non-PASS result cancels RightClickBlock, and that result becomes the cancellation
         * result.
         */
        InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
    }
}
