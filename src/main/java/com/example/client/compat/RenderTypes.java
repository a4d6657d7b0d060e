/*
 * Static forwarders that each return whatever the same-named RenderType factory returns for the
 * given arguments, so callers name render types through this class.
 */
package com.example.client.compat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Maps this mod's render-type vocabulary to {@code RenderType}. */
public final class RenderTypes {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RenderTypes() {
    }

    public static RenderType text(final ResourceLocation texture) {
        return RenderType.text(texture);
    }

    public static RenderType entitySolid(final ResourceLocation texture) {
        return RenderType.entitySolid(texture);
    }

    public static RenderType entityTranslucent(final ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }

    public static RenderType armorCutoutNoCull(final ResourceLocation texture) {
        return RenderType.armorCutoutNoCull(texture);
    }

    /**
     * The u and v values are passed through unchanged as the swirl's texture offsets.
     */
    public static RenderType energySwirl(final ResourceLocation texture, final float u, final float v) {
        return RenderType.energySwirl(texture, u, v);
    }

    public static RenderType eyes(final ResourceLocation texture) {
        return RenderType.eyes(texture);
    }

    /**
     * Takes no texture, unlike the other forwarders.
     */
    public static RenderType lightning() {
        return RenderType.lightning();
    }
}
