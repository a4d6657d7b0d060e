// Stand-in for Minecraft's DamageSources (host, not rebuilt): makes the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DamageSources {
    /**
     * Accepts any key unchecked, where Minecraft looks it up in the damage-type registry and
     * throws if it is absent.
     */
    public DamageSource source(net.minecraft.resources.ResourceKey<DamageType> key) {
        return new DamageSource(key);
    }

    public DamageSource source(net.minecraft.resources.ResourceKey<DamageType> key, @Nullable Entity direct,
                               @Nullable Entity causing) {
        return new DamageSource(key, direct, causing);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player);
    }
}
