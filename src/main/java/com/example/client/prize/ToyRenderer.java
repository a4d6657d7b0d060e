package com.example.client.prize;

import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * A placed toy drawn as its item model (the rubber duck, the chattering teeth): turned to the
 * entity's yaw, then lifted, tilted and squashed by a per-toy {@link Animator} that reads the
 * entity each frame.
 */
public class ToyRenderer<E extends Entity> extends StateEntityRenderer<E, ToyRenderer.State> {

    /** Sets a toy's pose for this frame; fields left alone keep their rest values. */
    @FunctionalInterface
    public interface Animator<E extends Entity> {
        void animate(E entity, State state, float partialTick);
    }

    public static class State extends EntityRenderState {
        /** Height above the entity's feet, in blocks. */
        public float lift;
        /** Tilts in degrees about the toy's X and Z axes. */
        public float tiltX, tiltZ;
        /** Vertical scale (1 = rest), widened to keep the volume. */
        public float squash = 1F;
        float yaw;
        final ItemStackRenderState model = new ItemStackRenderState();
    }

    private final ItemStack stack;
    private final float scale;
    private final Animator<E> animator;

    public ToyRenderer(EntityRendererProvider.Context context, Item item, float scale, Animator<E> animator) {
        super(context);
        this.stack = new ItemStack(item);
        this.scale = scale;
        this.animator = animator;
        // The shadow grows with the toy's scale; scale 2 gives a radius of 0.4.
        this.shadowRadius = 0.2F * scale;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(E entity, State s, float partialTick) {
        super.extractRenderState(entity, s, partialTick);
        // Reset before the animator runs, so fields the animator leaves alone are at rest, not at
        // last frame's values.
        s.lift = 0F;
        s.tiltX = 0F;
        s.tiltZ = 0F;
        s.squash = 1F;
        s.yaw = entity.getViewYRot(partialTick);
        animator.animate(entity, s, partialTick);
        s.model.clear();
        ItemModelResolver.INSTANCE.updateForTopItem(s.model, stack, ItemDisplayContext.GROUND, entity.level(), null,
                entity.getId());
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!s.model.isEmpty()) {
            pose.pushPose();
            pose.translate(0F, s.lift, 0F);
            // Yaw is applied before the tilts, so tiltX and tiltZ turn about the toy's own axes.
            pose.mulPose(Axis.YP.rotationDegrees(180F - s.yaw));
            pose.mulPose(Axis.XP.rotationDegrees(s.tiltX));
            pose.mulPose(Axis.ZP.rotationDegrees(s.tiltZ));
            // Width 1/sqrt(squash) keeps the volume. At squash 0.5 the width is about 1.41, and
            // 1.41² × 0.5 ≈ 1. The 0.2 floor caps the widening at about 2.24 and avoids a division
            // by zero or NaN for squash ≤ 0.
            float wide = (float) (1.0 / Math.sqrt(Math.max(0.2F, s.squash)));
            pose.scale(scale * wide, scale * s.squash, scale * wide);
            // This comes after the scale, so the lift is 0.5 model units, which is scale × squash
            // × 0.5 blocks.
            pose.translate(0F, 0.5F, 0F);   // item models are centred; stand it on the ground
            s.model.submit(pose, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        super.submit(s, pose, collector, camera);
    }
}
