// Stand-in for Minecraft's MobEffect (host, not rebuilt): a status effect with its category and colour.
package net.minecraft.world.effect;

/**
 * Category and colour have no getters here, unlike Minecraft's getCategory and getColor.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }
}
