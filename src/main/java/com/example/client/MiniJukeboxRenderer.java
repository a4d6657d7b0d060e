package com.example.client;

import com.example.block.MiniJukeboxBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The mini jukebox: while it plays, the jukebox model is redrawn squashed and
 * tilted with the music's loudness (the tilt flips side every beat), with the
 * inserted disc shown in the top slot.
 */
@SuppressWarnings({"removal", "deprecation"})
public class MiniJukeboxRenderer implements BlockEntityRenderer<MiniJukeboxBlockEntity, MiniJukeboxRenderer.State> {
    /** Disc slot height, in pixels. */
    private static final float SLOT_Y = 12.5f;
    /** Disc size, in pixels. */
    private static final float DISC_SIZE = 7f;

    // Resolves item models into render states. This field is shared by every jukebox this renderer
    // draws.
    private final ItemModelResolver itemModelResolver;
    // Built lazily from the first jukebox seen, then reused for all of them. This assumes every
    // block using this renderer turns into the same item.
    @Nullable private ItemStack stack;

    public MiniJukeboxRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = ItemModelResolver.INSTANCE;
    }

    public static class State extends BlockEntityRenderState {
        boolean playing;
        /** Loudness envelope of the playing music; drives the squash and tilt. */
        float env;
        /** Current beat index; its parity picks the tilt side. */
        long beat;
        /** Cabinet facing, degrees around Y. */
        float yRot;
        final ItemStackRenderState model = new ItemStackRenderState();
        final ItemStackRenderState disc = new ItemStackRenderState();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniJukeboxBlockEntity blockEntity, State renderState, float partialTicks,
            Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The base extraction is called first, so light coordinates and the other shared fields
        // are filled in before this method adds its own.
        BlockEntityRenderer.super.extractRenderState(blockEntity, renderState, partialTicks, cameraPos, breakProgress);
        renderState.playing = blockEntity.isPlaying();
        // Loudness and beat only matter while playing.
        renderState.env = renderState.playing ? ClientJukebox.envelope(blockEntity.getBlockPos()) : 0f;
        renderState.beat = renderState.playing ? ClientJukebox.beat(blockEntity.getBlockPos()) : 0L;
        // If the facing property is missing, north is used, which means no rotation.
        Direction f = blockEntity.getBlockState().hasProperty(MiniJukeboxBlock.FACING)
                ? blockEntity.getBlockState().getValue(MiniJukeboxBlock.FACING) : Direction.NORTH;
        // The model faces north before this rotation.
        renderState.yRot = switch (f) {
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        };
        // Both model states are cleared on every frame, so a stopped jukebox or a removed disc
        // never keeps showing a model from an earlier frame.
        renderState.model.clear();
        renderState.disc.clear();
        if (!renderState.playing) return;
        if (stack == null) stack = new ItemStack(blockEntity.getBlockState().getBlock().asItem());
        itemModelResolver.updateForTopItem(renderState.model, stack, ItemDisplayContext.NONE,
                blockEntity.getLevel(), null, 0);
        if (blockEntity.hasDisc()) {
            // The last argument is a seed; the disc uses 1 and the cabinet 0, so the two items get
            // distinct seeds.
            itemModelResolver.updateForTopItem(renderState.disc, blockEntity.disc(), ItemDisplayContext.NONE,
                    blockEntity.getLevel(), null, 1);
        }
    }

    @Override
    public void submit(State renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        // When the jukebox is silent nothing is drawn here, and the static block model stands
        // alone. Example: at full loudness (env 1), sy is 1.14, sxz is 0.94 and the tilt is ±5°.
        if (!renderState.playing || renderState.model.isEmpty()) return;
        float e = renderState.env;
        // Stretch vertically with loudness.
        float sy = 1f + 0.14f * e;
        // Lean up to 5° with loudness, alternating side each beat.
        float tilt = ((renderState.beat & 1L) == 0L ? 1f : -1f) * 5f * e;
        poseStack.pushPose();
        poseStack.translate(0.5f, 0f, 0.5f);
        // Rotating about the block centre keeps the squash and tilt lined up with the cabinet's
        // front.
        poseStack.mulPose(Axis.YP.rotationDegrees(renderState.yRot));  // own the cabinet's facing
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        float sxz = 1f - 0.06f * e;             // slight horizontal compression
        poseStack.scale(sxz, sy, sxz);
        if (!renderState.disc.isEmpty()) {
            // Disc sits in the top slot, turned sideways.
            poseStack.pushPose();
            // Slot height and disc size are in pixels, so they are divided by 16 to get block
            // units: 12.5/16 is about 0.78 up, and 7/16 is about 0.44 scale.
            poseStack.translate(0f, SLOT_Y / 16f, 0f);
            poseStack.mulPose(Axis.YP.rotationDegrees(90f));
            poseStack.scale(DISC_SIZE / 16f, DISC_SIZE / 16f, DISC_SIZE / 16f);
            renderState.disc.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
        // The item model is centred, so lift it half a block.
        poseStack.translate(0f, 0.5f, 0f);
        renderState.model.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

}
