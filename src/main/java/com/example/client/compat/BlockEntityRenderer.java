package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity renderer in render-state form: a state is created, filled from
 * the entity, then submitted to a collector. The immediate {@code render}
 * call is bridged onto that sequence.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
        extends net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> {

    /**
     * Creates a fresh state. Implementations advertise the concrete state type.
     */
    S createRenderState();

    /**
     * Snapshot whatever is needed to draw, from the entity and the frame's
     * inputs. The base captures position/state/type — enough for most uses.
     */
    default void extractRenderState(T blockEntity, S reusedState, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Only the three identity fields are refreshed here, so light and any subclass fields keep
        // whatever the reused state held before.
        reusedState.blockPos = blockEntity.getBlockPos();
        reusedState.blockState = blockEntity.getBlockState();
        reusedState.blockEntityType = blockEntity.getType();
    }

    /** Draw from the snapshot. */
    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    /**
     * Bridges the immediate call: a fresh state per call, light copied from the caller, camera
     * position read from the main camera, no crumbling overlay.
     */
    default void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        S state = createRenderState();
        // Set before extraction so an overriding extractRenderState can still replace it.
        state.lightCoords = packedLight;
        // The camera state is a shared singleton, so its position is overwritten on every render
        // call.
        CameraRenderState camera = CameraRenderState.INSTANCE;
        camera.pos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        extractRenderState(blockEntity, state, partialTick, camera.pos, null);
        // The collector is the shared instance rebound to this call's buffers; flushing them stays
        // with the caller.
        submit(state, poseStack, SubmitNodeCollector.of(buffers), camera);
    }

    /**
     * Subclasses override this no-argument form; the per-entity overload below forwards to it.
     */
    default boolean shouldRenderOffScreen() {
        return false;
    }

    default boolean shouldRenderOffScreen(T blockEntity) {
        return shouldRenderOffScreen();
    }
}
