/*
 * Two shared instances, one for item colors and one for block colors, queue providers until
 * registration.
 */
package com.example.client.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Collects color providers; they are handed to NeoForge's block/item
 * {@code RegisterColorHandlersEvent} by the listeners registered in
 * {@link ClientPlatform#init}.
 */
public final class ColorProviderRegistry<P, T> {
	public static final ColorProviderRegistry<ItemColor, ItemLike> ITEM = new ColorProviderRegistry<>();
	public static final ColorProviderRegistry<BlockColor, Block> BLOCK = new ColorProviderRegistry<>();

	record Pending<P, T>(P color, T[] targets) {}
	/**
	 * This list is never cleared, so every registration event hands over all entries; the
	 * copy-on-write list lets the event iterate while other code adds entries.
	 */
	final List<Pending<P, T>> pending = new CopyOnWriteArrayList<>();

	private ColorProviderRegistry() {}

	/**
	 * Each call adds one entry, so registering the same color twice queues it twice.
	 */
	@SafeVarargs
	public final void register(P color, T... targets) { pending.add(new Pending<>(color, targets)); }
}
