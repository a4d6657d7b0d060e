package com.example.block.entity;

import com.example.ModBlockEntities;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The disco ball. {@link #clientTicker} is a no-op hook that client code can replace. */
public class DiscoBallBlockEntity extends BlockEntity {
	/**
	 * Static, so one replacement affects every disco ball. The default does nothing, which keeps
	 * server-side ticks harmless.
	 */
	public static BiConsumer<Level, DiscoBallBlockEntity> clientTicker =
			(level, be) -> {};
	/** Client-only effect state, opaque to common code. */
	@Nullable
	public Object clientFx;

	public DiscoBallBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.DISCO_BALL, pos, state);
	}

	/**
	 * Forwards to whatever clientTicker is set when the tick runs, so it can be swapped after
	 * blocks already exist.
	 */
	public static void clientTick(Level level, BlockPos pos,
								  BlockState state, DiscoBallBlockEntity be) {
		clientTicker.accept(level, be);
	}
}
