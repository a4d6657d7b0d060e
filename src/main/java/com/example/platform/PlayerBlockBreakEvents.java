/*
 * Holds two groups of block-break listeners. NeoPlatform asks BEFORE while handling NeoForge's
 * break event, where a false result cancels the break, and runs AFTER later as a server task if
 * the block really changed.
 */
package com.example.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * {@code PlayerBlockBreakEvents} equivalent backed by NeoForge's
 * {@code BlockEvent.BreakEvent}.
 */
public final class PlayerBlockBreakEvents {

    /**
     * Asked in turn, and asking stops at the first listener that returns false.
     */
    public static final Event<Before> BEFORE = new Event<>();
    /**
     * When this is empty, NeoPlatform does not schedule its follow-up task at all.
     */
    public static final Event<After> AFTER = new Event<>();

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {

        /** @return false to cancel the break; {@code blockEntity} may be null. */
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state,
                @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {

        /**
         * Gets the state and block entity as they were before the break.
         */
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state,
                @Nullable BlockEntity blockEntity);
    }
}
