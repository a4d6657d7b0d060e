/*
 * Forwards block-entity renderer registrations straight to the game's BlockEntityRenderers table
 * at call time.
 */
package com.example.client.platform;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
	private BlockEntityRendererRegistry() {}

	/**
	 * The wildcard lets a provider written for E serve the type of any subclass of E.
	 */
	public static <E extends BlockEntity> void register(BlockEntityType<? extends E> type, BlockEntityRendererProvider<E> provider) {
		BlockEntityRenderers.register(type, provider);
	}
}
