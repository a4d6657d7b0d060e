/*
 * Draws the prize shelf block entity's items above its board. Each frame extractRenderState copies
 * up to SLOTS items into reused item render states and works out a spin angle from game time.
 * submit turns to the block's facing and draws each non-empty item shifted sideways, scaled down
 * and rotated, with each item a fixed angle ahead of the one before it.
 */
package com.example.client;

import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The prize shelf's items, side by side on the board, each turning slowly on display. */
public class PrizeShelfRenderer implements BlockEntityRenderer<PrizeShelfBlockEntity, PrizeShelfRenderer.State> {
    public PrizeShelfRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * One reusable item state per shelf slot, filled by createRenderState and cleared again on
         * every extract.
         */
        final ItemStackRenderState[] items = new ItemStackRenderState[PrizeShelfBlockEntity.SLOTS];
        int count;
        float spin;
    }

    @Override
    public State createRenderState() {
        State s = new State();
        for (int i = 0; i < s.items.length; i++) s.items[i] = new ItemStackRenderState();
        return s;
    }

    @Override
    public void extractRenderState(PrizeShelfBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        List<ItemStack> items = be.items();
        // Never more items than there are render slots, even if the block entity returns a longer
        // list.
        s.count = Math.min(items.size(), s.items.length);
        for (int i = 0; i < s.items.length; i++) {
            // Every slot is cleared, including those beyond count, so an item removed from the
            // shelf stops rendering.
            s.items[i].clear();
            if (i < s.count) {
                ItemModelResolver.INSTANCE.updateForTopItem(s.items[i], items.get(i), ItemDisplayContext.FIXED,
                        be.getLevel(), null, i);
            }
        }
        // 1.5 degrees per tick, wrapped at 360; game time 100 with partialTick 0.5 gives 150.75.
        // It stays 0 with no level.
        s.spin = be.getLevel() == null ? 0f : ((be.getLevel().getGameTime() + partialTick) * 1.5f) % 360f;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        for (int i = 0; i < s.count; i++) {
            if (s.items[i].isEmpty()) continue;
            pose.pushPose();
            // Slot 0 sits at x = +0.3, slot 1 at 0 and slot 2 at -0.3, all 0.62 above the base.
            pose.translate((1 - i) * 0.3f, 0.62f, 0f);
            // Each item turns 40 degrees ahead of the previous one, so they never face the same
            // way.
            pose.mulPose(Axis.YP.rotationDegrees(s.spin + i * 40f));
            pose.scale(0.4f, 0.4f, 0.4f);
            s.items[i].submit(pose, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        pose.popPose();
    }
}
