/*
 * Renders a golf marker block entity either as a floating tee number or as a pin and cloth flag
 * carrying the hole number, with a par label beneath. extractRenderState copies the marker's
 * fields into the State each frame, along with an animation clock and the horizontal angle toward
 * the camera. submit then reads only that State, and every label goes through the text helper,
 * which centres and scales a string at a point in the current pose.
 */
package com.example.client.golf;

import com.example.client.BoxDraw;
import com.example.client.NeonSignRenderer;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.golf.GolfMarkerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The tee number label, or the hole flag with its par. */
public class GolfMarkerRenderer implements BlockEntityRenderer<GolfMarkerBlockEntity, GolfMarkerRenderer.State> {
    public static class State extends BlockEntityRenderState {
        boolean hole;
        int number;
        int par;
        float time;
        float faceCamera;
    }

    private final Font font;

    public GolfMarkerRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GolfMarkerBlockEntity be, State s, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // Fills the shared state fields, light included.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.hole = be.isHole();
        s.number = be.number();
        s.par = be.par();
        // Game time is reduced below 100,000 before the partial tick is added, so the float can
        // still hold the fraction; without a level the clock stays at 0 and the cloth stops
        // moving.
        s.time = be.getLevel() == null ? 0 : (be.getLevel().getGameTime() % 100_000L) + partialTick;
        double dx = cameraPos.x - (be.getBlockPos().getX() + 0.5);
        double dz = cameraPos.z - (be.getBlockPos().getZ() + 0.5);
        // atan2(dx, dz) is the Y rotation that turns local +Z toward the camera's horizontal
        // position; a camera straight along +Z gives 0.
        s.faceCamera = (float) Math.atan2(dx, dz);
    }

    @Override
    public int getViewDistance() {
        return 64;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Centres the pose on the block in X and Z; label and flag heights are measured from the
        // block's base.
        poseStack.translate(0.5, 0, 0.5);
        if (s.hole) {
            flag(s, poseStack, collector);
        } else {
            // The tee label, turned to face the camera.
            poseStack.mulPose(Axis.YP.rotation(s.faceCamera));
            text(poseStack, collector,
                    Component.translatable("minigamesarcade.golf.tee_label", s.number).getString(),
                    0, 0.75f, 0.02f, 0xFF7CFF7C);
        }
        poseStack.popPose();
    }

    private void flag(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        int light = s.lightCoords;
        float top = 2.35f;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
            // The pin: a thin pole up to the top of the cloth.
            BoxDraw.box(pose, vc, -0.02f, 0.9f, -0.02f, 0.02f, top, 0.02f, 0xFFF0F0F0, light);
            // The cloth: four swaying panels, drawn front and back.
            int cloth = 0xFFE8202C;
            // Four panels, each 0.12 wide, cover x from 0.02 to 0.50 beside the pole. Each front
            // face sits 0.004 on the +Z side of the sway line. Each back face sits 0.004 on the -Z
            // side, with its corners in reverse order, a -Z normal and a 0.85 shade.
            for (int i = 0; i < 4; i++) {
                float x0 = 0.02f + i * 0.12f;
                float x1 = x0 + 0.12f;
                float sway = 0.03f * i;
                // A panel's right edge uses the same phase and amplitude as the next panel's left
                // edge, so the cloth stays joined: edge k swings sin(time*0.25 - k*0.9) * 0.03k,
                // held at the pole for k = 0 and widest, 0.12, at the free end.
                float z0 = (float) Math.sin(s.time * 0.25f - i * 0.9f) * sway;
                float z1 = (float) Math.sin(s.time * 0.25f - (i + 1) * 0.9f) * (sway + 0.03f);
                // Front face (toward +Z).
                BoxDraw.quad(pose, vc, cloth, light, 0, 0, 1,
                        x0, top - 0.32f, z0 + 0.004f, x1, top - 0.32f, z1 + 0.004f,
                        x1, top, z1 + 0.004f, x0, top, z0 + 0.004f);
                // Back face.
                BoxDraw.quad(pose, vc, BoxDraw.shade(cloth, 0.85f), light, 0, 0, -1,
                        x0, top - 0.32f, z0 - 0.004f, x0, top, z0 - 0.004f,
                        x1, top, z1 - 0.004f, x1, top - 0.32f, z1 - 0.004f);
            }
        });
        // The number, mirrored on both faces of the cloth.
        String n = String.valueOf(s.number);
        // mid follows the cloth's offset near x = 0.26, the edge between the second and third
        // panels, using that edge's 0.06 amplitude so the number moves with the cloth.
        float mid = (float) Math.sin(s.time * 0.25f - 2.0f) * 0.03f * 2;
        poseStack.pushPose();
        // top - 0.16 is halfway down the 0.32-tall cloth. The front copy sits 0.01 on the +Z side
        // and the back copy 0.01 on the -Z side, turned 180 degrees so it reads from that side.
        poseStack.translate(0.26, top - 0.16f, mid + 0.01);
        text(poseStack, collector, n, 0, 0, 0.022f, 0xFFFFFFFF);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.26, top - 0.16f, mid - 0.01);
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        text(poseStack, collector, n, 0, 0, 0.022f, 0xFFFFFFFF);
        poseStack.popPose();
        // The par over the hole, facing the camera.
        poseStack.pushPose();
        // Every earlier push has been popped, so this rotation applies at the block centre, and
        // the label at 1.45 sits below the cloth.
        poseStack.mulPose(Axis.YP.rotation(s.faceCamera));
        text(poseStack, collector,
                Component.translatable("minigamesarcade.golf.par_label", s.par).getString(),
                0, 1.45f, 0.012f, 0xFFFFE04A);
        poseStack.popPose();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale,
            int color) {
        // The width is clamped to at least 1 and halved to centre the string on x; the negative Y
        // scale flips the font's downward Y so the text stands upright in world space.
        int width = Math.max(1, font.width(s));
        poseStack.pushPose();
        poseStack.translate(x, y, 0);
        poseStack.scale(scale, -scale, scale);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4, seq, false, Font.DisplayMode.NORMAL, 0xF000F0, color, 0,
                NeonSignRenderer.scaleRgb(color, 0.25f));
        poseStack.popPose();
    }
}
