/*
 * Registers TICKET_AMOUNT in the data component registry when the class loads, and register is
 * empty so calling it only triggers that. Saved values go through ExtraCodecs.POSITIVE_INT, which
 * rejects zero or negative amounts when encoding or decoding, while the VAR_INT network codec
 * carries any int.
 */
package com.example;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;

/**
 * Data components added by the mod.
 */
public final class ModComponents {
	/** Positive integer, persistent, network-synchronized. */
	public static final DataComponentType<Integer> TICKET_AMOUNT = Registry.register(
			BuiltInRegistries.DATA_COMPONENT_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "ticket_amount"),
			DataComponentType.<Integer>builder()
					.persistent(ExtraCodecs.POSITIVE_INT)
					.networkSynchronized(ByteBufCodecs.VAR_INT)
					.build()
	);

	private ModComponents() {
	}

	public static void register() {
	}
}
