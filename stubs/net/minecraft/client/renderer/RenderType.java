// Stand-in for Minecraft's RenderType (host, not rebuilt): a named vertex format and draw mode; the factories the mod names; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_NAME = new HashMap<>();
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432,
            false, false, CompositeState.builder().createCompositeState(false));
    private static final RenderType CUTOUT = chunkLayer("cutout");
    private static final RenderType TRANSLUCENT = chunkLayer("translucent");
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
            false, true, CompositeState.builder().createCompositeState(false));

    /**
     * Format, mode, buffer size, crumbling and sort flags are dropped here, whereas Minecraft's
     * RenderType keeps them and returns them from its getters.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload);
    }

    private static RenderType chunkLayer(String name) {
        return create(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
                CompositeState.builder().createCompositeState(true));
    }

    private static RenderType textured(String kind, ResourceLocation texture) {
        return BY_NAME.computeIfAbsent(kind + "[" + texture + "]", n -> create(n, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType gui() {
        return GUI;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType text(ResourceLocation texture) {
        return textured("text", texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return textured("eyes", texture);
    }

    /**
     * The u and v offsets are ignored and one type is shared per texture, whereas Minecraft builds
     * a new type with that texture offset on each call.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return textured("energy_swirl", texture);
    }

    private static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        }
    }

    /** The state pieces of a render type; kept for their names only. */
    public static final class CompositeState {
        private CompositeState() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setShaderState(ShaderStateShard state) {
                return this;
            }

            public Builder setTransparencyState(TransparencyStateShard state) {
                return this;
            }

            public Builder setWriteMaskState(WriteMaskStateShard state) {
                return this;
            }

            public Builder setCullState(CullStateShard state) {
                return this;
            }

            public Builder setDepthTestState(DepthTestStateShard state) {
                return this;
            }

            /**
             * The outline flag and every piece set on the builder are ignored, unlike Minecraft,
             * whose composite state keeps them.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
