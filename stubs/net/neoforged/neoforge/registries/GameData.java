// Stand-in for NeoForge's GameData (host, not rebuilt): the registration order, the ids of BuiltInRegistries.REGISTRY in declaration order.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class GameData {
    private GameData() {
    }

    public static List<ResourceLocation> getRegistrationOrder() {
        return new ArrayList<>(BuiltInRegistries.REGISTRY.keySet());
    }
}
