package com.example.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * {@code AttackBlockCallback} equivalent: left click on a block, fired from
 * {@code LeftClickBlock} on the {@code Start} action only.
 */
public final class AttackBlockCallback {

    /**
     * Listeners are invoked in the order Event.listeners() returns them; the first non-PASS result
     * stops the rest.
     */
    public static final Event<Callback> EVENT = new Event<>();

    private AttackBlockCallback() {
    }

    /** A non-{@code PASS} result cancels the interaction. */
    @FunctionalInterface
    public interface Callback {
        /**
         * Called only for the start of a left click; returning anything but PASS cancels
         * NeoForge's LeftClickBlock event.
         */
        InteractionResult interact(Player player, Level level, InteractionHand hand, BlockPos pos,
                Direction direction);
    }
}
