// Stand-in for Minecraft's DamageType (host, not rebuilt): a kind of damage with its message id and exhaustion.
package net.minecraft.world.damagesource;

/**
 * Minecraft's record also holds scaling, effects and a death message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
