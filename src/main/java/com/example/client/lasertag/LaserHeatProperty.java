package com.example.client.lasertag;

import com.example.ModLaserTag;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side item property reporting the laser gun's heat. Only meaningful for the local player's own gun;
 * other holders read 0.
 */
public final class LaserHeatProperty {
    private LaserHeatProperty() {}

    public static void register() {
        ItemProperties.register(ModLaserTag.LASER_GUN,
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "laser_heat"),
                (stack, level, owner, seed) -> {
                    // The property function can be called with no holder, such as an item in a
                    // frame or on the ground, so that case reads as cold.
                    if (owner == null) {
                        return 0.0F;
                    }
                    Minecraft mc = Minecraft.getInstance();
                    // Heat is tracked only for the local player, so another player holding a gun
                    // reads 0 and never shows our heat.
                    return mc.player != null && owner == mc.player
                            ? ClientLaserTag.heatFraction()
                            : 0.0F;
                });
    }
}
