/*
 * Renders a coin pusher cabinet from the last state payload the block entity holds.
 * extractRenderState copies the coins and HUD values into a State snapshot, and turns a missing
 * payload into no coins and zero counters. submit rotates to the block's facing and draws each
 * packed coin as a small box at its level, position and stack layer. It then adds a garland and
 * two marquee labels for the tickets won and the shower meter.
 */
package com.example.client;

import com.example.arcade.CoinPusherSim;
import com.example.block.entity.CoinPusherBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.network.CoinPusherNetworking;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The coin pusher's field from the last server state ({@link CoinPusherBlockEntity#lastState()}):
 * every coin on the lower bed and the upper shelf at its packed position and stack layer (gold coins
 * and prize capsules in their own colours), and the marquee with the tickets won, the shower meter
 * and an avalanche flash.
 */
public class CoinPusherRenderer implements BlockEntityRenderer<CoinPusherBlockEntity, CoinPusherRenderer.State> {
    /** Heights of the bed (level 0) and the shelf (level 1); the shelf sits back over the bed. */
    private static final float[] LEVEL_Y = {0.62f, 0.86f};
    /**
     * The shelf is moved 0.12 block toward the back relative to the bed.
     */
    private static final float[] LEVEL_Z = {0f, -0.12f};
    /**
     * Coin radius in block units: simulation radius divided by the simulation field size.
     */
    private static final float R = (float) (CoinPusherSim.RADIUS / CoinPusherSim.SIZE);

    private final Font font;

    public CoinPusherRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /**
     * Snapshot filled once per frame, so submit never touches the block entity.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        List<Long> coins = List.of();
        boolean active, avalanche;
        int won, meter;
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CoinPusherBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        CoinPusherNetworking.StatePayload st = be.lastState();
        s.coins = st == null ? List.of() : st.coins();
        s.active = st != null && st.active();
        s.won = st == null ? 0 : st.hud(CoinPusherNetworking.HUD_WON);
        s.meter = st == null ? 0 : st.hud(CoinPusherNetworking.HUD_METER);
        // The avalanche look applies only when the flash HUD value equals FLASH_AVALANCHE.
        s.avalanche = st != null && st.hud(CoinPusherNetworking.HUD_FLASH) == CoinPusherNetworking.FLASH_AVALANCHE;
        s.ms = System.currentTimeMillis();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            for (long c : s.coins) {
                // Levels above 1 are clamped so LEVEL_Y and LEVEL_Z are never indexed past their
                // two entries.
                int level = Math.min(1, CoinPusherNetworking.level(c));
                // Field x runs across 0..16 px, y from the back (0) to the front edge (16).
                float x = 0.5f - (float) (CoinPusherNetworking.x(c) / CoinPusherSim.SIZE);
                // Depth maps from -0.5 at the back over 85% of the block: a coin halfway along y
                // sits at -0.075 on the bed, 0.12 further back on the shelf.
                float z = -0.5f + (float) (CoinPusherNetworking.y(c) / CoinPusherSim.SIZE) * 0.85f + LEVEL_Z[level];
                // Each stack layer raises a coin 0.012 block.
                float y = LEVEL_Y[level] + CoinPusherNetworking.layer(c) * 0.012f;
                int type = CoinPusherNetworking.type(c);
                int col = type == CoinPusherSim.GOLD ? 0xFFFFD54F : type == CoinPusherSim.CAPSULE ? 0xFFFF3EC8 : 0xFFC8CCD8;
                // Capsules are drawn about five times taller than coins.
                float h = type == CoinPusherSim.CAPSULE ? 0.05f : 0.011f;
                BoxDraw.box(p, vc, x - R, y, z - R, x + R, y + h, z + R, col, light);
            }
            HolidayDecor.garland(p, vc, 0.5f, 2.0f, -0.5f, 0.5f, light, s.ms);
        });
        // Rainbow during an avalanche, gold while active, grey when idle.
        int title = s.avalanche ? ArcadeFrame.rainbow(s.ms, 0f) : s.active ? 0xFFFFD54F : 0xFF9AA0B8;
        // During an avalanche the tickets-won text is replaced by the flash word.
        CabinetScreenRenderer.label(font, pose, collector, s.avalanche ? "AVALANCHE!" : "+" + s.won, 0, 1.72f, 0.46f,
                0.012f, 0.8f, title);
        CabinetScreenRenderer.label(font, pose, collector, "SHOWER " + s.meter, 0, 1.56f, 0.46f, 0.007f, 0.8f, 0xFF4AE0FF);
        pose.popPose();
    }
}
