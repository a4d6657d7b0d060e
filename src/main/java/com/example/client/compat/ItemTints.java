package com.example.client.compat;

import com.example.client.platform.ColorProviderRegistry;
import com.example.hamster.ModHamsters;

import net.minecraft.world.item.component.DyedItemColor;

/**
 * Item tints: layer 0 of the hamster item takes its dyed colour.
 */
public final class ItemTints {

    /** Tint used when the hamster item is not dyed. */
    private static final int UNDYED_FUR_BROWN = 0xFFE0A050;

    private ItemTints() {}

    public static void register() {
        ColorProviderRegistry.ITEM.register((stack, tintIndex) -> {
            if (tintIndex == 0) {
                // Undyed stacks fall back to the opaque brown.
                return DyedItemColor.getOrDefault(stack, UNDYED_FUR_BROWN);
            }
            // Opaque white leaves the other layers' texture colours unchanged.
            return 0xFFFFFFFF; // other layers untinted
        }, ModHamsters.HAMSTER_ITEM);
    }
}
