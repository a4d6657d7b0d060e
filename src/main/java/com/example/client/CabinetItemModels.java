package com.example.client;

import com.example.ModBlocks;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.BlockItemStateProperties;

/** Skins the cabinet item to match the block it will place, via a {@code minigamesarcade:skin}
 *  item property read from the stack's stored block state. */
public final class CabinetItemModels {
    private CabinetItemModels() {}

    public static void register() {
        ItemProperties.register(ModBlocks.ARCADE_CABINET.asItem(),
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "skin"),
                (stack, level, owner, seed) -> {
                    // Stacks without stored block state, or without a skin property, fall back to
                    // 0, the plain model.
                    BlockItemStateProperties state = stack.get(DataComponents.BLOCK_STATE);
                    String skin = state == null ? null : state.properties().get("skin");
                    if (skin == null) return 0f;
                    // Each skin maps to a fixed override threshold in the item model.
                    return switch (skin) {
                        case "neon" -> 0.2f;
                        case "creeper" -> 0.4f;
                        case "gold" -> 0.6f;
                        case "ruby" -> 0.8f;
                        case "poke_ball" -> 0.9f;
                        case "great_ball" -> 0.92f;
                        case "ultra_ball" -> 0.94f;
                        case "master_ball" -> 0.96f;
                        case "holiday" -> 1.0f;
                        default -> 0f;
                    };
                });
    }
}
