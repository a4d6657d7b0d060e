package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The arcade cabinet's screen, on the front of its upper half: the game title and "playing" while a
 * run is live; otherwise, with attract mode on and the player within attract distance
 * ({@link ArcadeClientConfig#attractMode}, {@link ArcadeClientConfig#attractDistance}), a blinking
 * rainbow "insert coin" loop, each cabinet on its own phase. Also holds the small helpers the
 * machine renderers share ({@link #facing}, {@link #turn}, {@link #label}).
 */
public class CabinetScreenRenderer implements BlockEntityRenderer<ArcadeCabinetBlockEntity, CabinetScreenRenderer.State> {
    /** Per-cabinet attract phase and the last time it was drawn; stale entries go in {@link #tickCleanup}. */
    private static final Map<BlockPos, long[]> SEEN = new HashMap<>();
    private static final long STALE_MS = 5000L;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        String game = "";
        boolean attract;
        long ms, phase;
    }

    public CabinetScreenRenderer() {
    }

    /** Drops the attract phases of cabinets not drawn for a while (all of them without a level). */
    public static void tickCleanup(Minecraft client) {
        // With no level loaded, every phase is dropped at once.
        if (client.level == null) {
            SEEN.clear();
            return;
        }
        long now = System.currentTimeMillis();
        // Drops entries whose last draw is more than 5000 ms old.
        SEEN.values().removeIf(v -> now - v[1] > STALE_MS);
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ArcadeCabinetBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = facing(be.getBlockState());
        s.game = be.game();
        s.ms = System.currentTimeMillis();
        // The phase depends only on the position, so a cabinet gets the same phase back after its
        // entry is dropped and recreated. The mask keeps it in 0..4095 ms, which puts neighbouring
        // cabinets out of step. The key is made immutable so it cannot change while it is in the
        // map.
        long[] seen = SEEN.computeIfAbsent(be.getBlockPos().immutable(), p -> new long[]{(p.asLong() * 0x9E3779B9L) & 0xFFF, 0});
        // Stamps the last draw, which keeps the entry alive for STALE_MS after the cabinet was
        // last drawn.
        seen[1] = s.ms;
        s.phase = seen[0];
        double d = ArcadeClientConfig.attractDistance;
        // Compares squared distances, so no square root is needed. For example, an attract
        // distance of 16 allows a squared distance of up to 256.
        s.attract = ArcadeClientConfig.attractMode && cameraPos.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) <= d * d;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        boolean busy = !s.game.isEmpty();
        // Nothing is drawn while idle when attract mode is off or the camera is out of range.
        if (!busy && !s.attract) return;
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        turn(pose, s.facing);
        // Adding the cabinet's phase shifts the pulse, the rainbow and the blink, so each cabinet
        // runs on its own clock.
        long t = s.ms + s.phase;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            // Idle glow pulses between two purples. 0.5 + 0.5·sin maps the sine to 0..1, with a
            // period of about 3770 ms (2π·600).
            int glow = busy ? 0xFF0A1A2A : ArcadeFrame.lerpColor(0xFF10082A, 0xFF2A0A3A, (float) (0.5 + 0.5 * Math.sin(t / 600.0)));
            BoxDraw.front(p, vc, -0.36f, 1.12f, 0.36f, 1.68f, 0.4f, glow, 15728880);
            HolidayDecor.garland(p, vc, 0.5f, 2.0f, -0.5f, 0.5f, s.lightCoords, s.ms);
        });
        if (busy) {
            ArcadeGame g = ArcadeGame.byId(s.game);
            String title = g == null ? s.game : Component.translatable(g.titleKey()).getString();
            // The text sits 0.002 in front of the screen face at z 0.4, so it is not drawn level
            // with the face.
            label(font, pose, collector, title, 0, 1.52f, 0.4f + 0.002f, 0.009f, 0.66f, ArcadeFrame.rainbow(t, 0f));
            label(font, pose, collector, Component.translatable("minigamesarcade.cabinet.playing").getString(),
                    0, 1.32f, 0.4f + 0.002f, 0.006f, 0.66f, 0xFF7CFF4C);
        } else {
            label(font, pose, collector, Component.translatable("block.minigamesarcade.arcade_cabinet").getString(),
                    0, 1.52f, 0.4f + 0.002f, 0.008f, 0.66f, ArcadeFrame.rainbow(t, 0.2f));
            // t / 600 changes parity every 600 ms, so "insert coin" is shown for 600 ms, then
            // hidden for 600 ms.
            if ((t / 600) % 2 == 0) {
                label(font, pose, collector, Component.translatable("minigamesarcade.cabinet.insert_coin").getString(),
                        0, 1.3f, 0.4f + 0.002f, 0.007f, 0.66f, 0xFFFFD54F);
            }
        }
        pose.popPose();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the screen sits in the upper half

    // ── Shared by the machine renderers ─────────────────────────────────────

    /** A machine's horizontal facing, NORTH when the state has none. */
    public static Direction facing(BlockState state) {
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }

    /** Moves to the block's bottom centre and turns so local +Z points along {@code facing}. */
    public static void turn(PoseStack pose, Direction facing) {
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
    }

    /** Full-bright text centred on (x, y) in the plane z, facing +Z, shrunk to fit {@code maxW}. */
    public static void label(Font font, PoseStack pose, SubmitNodeCollector collector, String text,
                             float x, float y, float z, float scale, float maxW, int color) {
        if (text.isEmpty()) return;
        // A floor of 1 avoids dividing by zero for text of zero width.
        int width = Math.max(1, font.width(text));
        // The scale only ever shrinks. For example, 132 px of text in maxW 0.66 gives 0.005, below
        // 0.009, so the text is shrunk to fit.
        float sc = Math.min(scale, maxW / width);
        pose.pushPose();
        pose.translate(x, y, z);
        // The negative y scale flips the font's downward y to world up.
        pose.scale(sc, -sc, sc);
        // -width / 2 centres the text horizontally, and -4 lifts it by about half a line so it
        // centres on y.
        collector.submitText(pose, -width / 2f, -4f, Component.literal(text).getVisualOrderText(), false,
                Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0, 0);
        pose.popPose();
    }
}
