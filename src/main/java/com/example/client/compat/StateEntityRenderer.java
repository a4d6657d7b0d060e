package com.example.client.compat;

import com.example.client.BoxDraw;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Entity renderer in render-state form: a state is created, filled from the entity
 * ({@link #extractRenderState}), then submitted ({@link #submit}). The 1.21.1 immediate
 * {@code render} call is bridged onto that sequence; the base submit draws what the 1.21.1 base
 * render draws (the name tag), while the dispatcher still draws the shadow from
 * {@code shadowRadius}.
 */
public abstract class StateEntityRenderer<E extends Entity, S extends EntityRenderState> extends EntityRenderer<E> {

    /** The entity, yaw and partial tick of the render call being bridged, for the base submit. */
    private E current;
    private float currentYaw;
    private float currentPartialTick;

    protected StateEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** A fresh state of the renderer's own type. */
    public abstract S createRenderState();

    /**
     * Fills the base fields: the position interpolated by the partial tick and the age in ticks.
     * The light is set by the bridge before this runs; subclasses call super first, then add their
     * own fields.
     */
    public void extractRenderState(E entity, S state, float partialTick) {
        // Interpolates from the previous tick's position: xo 10, x 11 and partial tick 0.25 give
        // 10.25.
        state.x = Mth.lerp((double) partialTick, entity.xo, entity.getX());
        state.y = Mth.lerp((double) partialTick, entity.yo, entity.getY());
        state.z = Mth.lerp((double) partialTick, entity.zo, entity.getZ());
        // Keeps the fraction, so animations driven by age move smoothly between ticks.
        state.ageInTicks = entity.tickCount + partialTick;
        state.outlineColor = 0;
    }

    /** Draws from the state, in entity-local space. The base draws the name tag. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // current is set only during the bridged render call; a submit reached any other way draws
        // no name tag.
        if (current != null) {
            // The light comes from the state, so a subclass that changes lightCoords in extract
            // also changes the name tag's light.
            super.render(current, currentYaw, currentPartialTick, poseStack, collector.buffers(), state.lightCoords);
        }
    }

    /** Bridges the immediate call: a fresh state, light copied from the caller, then submit. */
    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight) {
        S state = createRenderState();
        // Set before extract so that extractRenderState overrides can read or adjust the light.
        state.lightCoords = packedLight;
        extractRenderState(entity, state, partialTick);
        // Every call shares this one camera state; only its position is refreshed here.
        CameraRenderState camera = CameraRenderState.INSTANCE;
        camera.pos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        current = entity;
        currentYaw = entityYaw;
        currentPartialTick = partialTick;
        try {
            submit(state, poseStack, SubmitNodeCollector.of(buffers), camera);
        } finally {
            // Cleared in finally so a throwing submit cannot leave the entity held for a later
            // unbridged submit.
            current = null;
        }
    }

    /** Geometry is vertex-coloured over the plain white texture. */
    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return BoxDraw.WHITE;
    }
}
