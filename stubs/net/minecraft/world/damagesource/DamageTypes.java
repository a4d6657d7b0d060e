// Stand-in for Minecraft's DamageTypes (host, not rebuilt): keys of the vanilla damage types, with the damage-type tags each is in.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** Damage-type tag ids (namespace:path) each type belongs to; the stand-in loads no tag files. */
    static final Map<ResourceKey<DamageType>, Set<ResourceLocation>> TAGS = new HashMap<>();

    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "bypasses_invulnerability",
            "bypasses_armor", "bypasses_resistance", "bypasses_effects");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "bypasses_invulnerability",
            "bypasses_armor", "bypasses_resistance", "bypasses_effects");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> FALL = key("fall", "is_fall", "bypasses_armor");
    public static final ResourceKey<DamageType> LAVA = key("lava", "is_fire");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name, String... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", name));
        Set<ResourceLocation> ids = new java.util.HashSet<>();
        for (String t : tags) {
            ids.add(ResourceLocation.fromNamespaceAndPath("minecraft", t));
        }
        TAGS.put(key, ids);
        return key;
    }
}
