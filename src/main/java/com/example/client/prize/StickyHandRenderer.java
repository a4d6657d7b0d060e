/*
 * Renders the flying sticky hand in two steps: extractRenderState copies the view angles, the
 * owner's hand offset and any stuck item into a State, and submit draws only from that State. The
 * cord is drawn before any rotation, so it runs straight to the owner's hand, while the palm parts
 * and stuck item are drawn inside one pushed pose.
 */
package com.example.client.prize;

import com.example.client.BoxDraw;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.prize.StickyHandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * The sticky hand in flight: a green jelly palm with four fingers and a thumb, wobbling, with the
 * stretchy cord running back to its owner's hand and the first grabbed item stuck to the palm.
 */
public class StickyHandRenderer extends StateEntityRenderer<StickyHandEntity, StickyHandRenderer.State> {
    private static final int JELLY = 0xFF3CE06A;
    private static final int CORD = 0xFF2AA850;

    public static class State extends EntityRenderState {
        float yaw, pitch;
        /** Owner's hand relative to the entity, or null without an owner. */
        Vec3 cord;
        final ItemStackRenderState held = new ItemStackRenderState();
    }

    public StickyHandRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.1F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StickyHandEntity entity, State s, float partialTick) {
        super.extractRenderState(entity, s, partialTick);
        s.yaw = entity.getViewYRot(partialTick);
        s.pitch = entity.getViewXRot(partialTick);
        Entity owner = entity.owner();
        // The hand position minus the entity's render position puts the cord's far end relative to
        // the entity origin, where submit starts drawing.
        s.cord = owner == null ? null : StickyHandEntity.handPos(owner, partialTick).subtract(s.x, s.y, s.z);
        // Cleared every frame so a hand that has lost its item stops drawing the old one.
        s.held.clear();
        var stuck = entity.getEntityData().get(StickyHandEntity.HELD);
        if (!stuck.isEmpty()) {
            ItemModelResolver.INSTANCE.updateForTopItem(s.held, stuck, ItemDisplayContext.GROUND, entity.level(), null,
                    entity.getId());
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = s.lightCoords;
        if (s.cord != null) {
            // The cord: a chain of small beads with a gentle sag from the palm to the owner's hand.
            Vec3 to = s.cord;
            collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
                // About ten beads per block, at least two; a 1.5-block cord gives n = 15 and 16
                // beads, since i runs from 0 to n inclusive.
                int n = Math.max(2, (int) (to.length() * 10));
                for (int i = 0; i <= n; i++) {
                    float t = i / (float) n;
                    float x = (float) to.x * t, z = (float) to.z * t;
                    // The sine is 0 at both ends and 1 midway, so the cord dips 0.15 at t = 0.5
                    // while its ends stay put.
                    float y = (float) to.y * t - (float) Math.sin(Math.PI * t) * 0.15F;
                    BoxDraw.box(p, vc, x - 0.01F, y - 0.01F, z - 0.01F, x + 0.01F, y + 0.01F, z + 0.01F, CORD, light);
                }
            });
        }
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-s.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(s.pitch));
        // Swings up to 6 degrees either way about Z, repeating about every 3.7 ticks.
        float wob = (float) Math.sin(s.ageInTicks * 1.7F) * 6F;
        pose.mulPose(Axis.ZP.rotationDegrees(wob));
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(BoxDraw.WHITE), (p, vc) -> {
            BoxDraw.box(p, vc, -0.09F, -0.02F, -0.02F, 0.09F, 0.14F, 0.02F, JELLY, light);            // palm
            for (int f = 0; f < 4; f++) {
                // Fingers sit at x = -0.075, -0.025, 0.025 and 0.075; the two middle ones are 0.12
                // long, the outer ones 0.09.
                float x = -0.075F + f * 0.05F, len = f == 1 || f == 2 ? 0.12F : 0.09F;
                BoxDraw.box(p, vc, x - 0.018F, 0.14F, -0.015F, x + 0.018F, 0.14F + len, 0.015F, JELLY, light);
            }
            BoxDraw.box(p, vc, 0.09F, 0.02F, -0.015F, 0.16F, 0.06F, 0.015F, JELLY, light);            // thumb
            BoxDraw.box(p, vc, -0.015F, -0.09F, -0.015F, 0.015F, -0.02F, 0.015F, CORD, light);       // wrist
        });
        if (!s.held.isEmpty()) {
            // Lifted onto the palm, pushed past its 0.02 front face and shrunk to 35%, so the item
            // sits on the palm and wobbles with it.
            pose.translate(0F, 0.1F, 0.06F);
            pose.scale(0.35F, 0.35F, 0.35F);
            s.held.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
        }
        // Popping before super.submit keeps the hand's rotations out of whatever the base renderer
        // draws.
        pose.popPose();
        super.submit(s, pose, collector, camera);
    }
}
