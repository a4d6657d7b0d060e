/*
 * Renders the hamster race's block entity along its track. extractRenderState turns the level time
 * since the phase started into a countdown and into each lane's presence, look, wins, x position
 * and running flag, and it finds the winner's name in the result phase. submit turns the pose by
 * facing and draws the lane lines, the hamsters present, and a chequered finish line. It then
 * places a single rainbow label above the track's middle: the countdown, the winner, or the lobby
 * prompt.
 */
package com.example.client.hamster;

import com.example.client.ArcadeFrame;
import com.example.client.BoxDraw;
import com.example.client.CabinetScreenRenderer;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.hamster.HamsterLook;
import com.example.hamster.HamsterRace;
import com.example.hamster.HamsterRaceBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The hamster race track, drawn from its main block along the four-block track: four lanes, each
 * runner at the seeded timeline's progress ({@link HamsterRace#progress}) during a race, lined up at
 * the start otherwise, the finish line, and the countdown or the winner's name above it.
 */
public class HamsterRaceRenderer implements BlockEntityRenderer<HamsterRaceBlockEntity, HamsterRaceRenderer.State> {
    /**
     * SCALE goes to each hamster's placement. START and FINISH are the local x values a runner
     * moves between, 3.65 blocks apart, and FLOOR is the track surface height.
     */
    private static final float SCALE = 0.04375f, START = -0.35f, FINISH = 3.3f, FLOOR = 0.13f;

    private final Font font;

    public HamsterRaceRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int phase;
        /**
         * Local x per lane, worked out from progress in extractRenderState.
         */
        final float[] at = new float[HamsterRace.LANES];
        final boolean[] running = new boolean[HamsterRace.LANES];
        final HamsterLook[] looks = new HamsterLook[HamsterRace.LANES];
        final int[] wins = new int[HamsterRace.LANES];
        final boolean[] present = new boolean[HamsterRace.LANES];
        String winner = "";
        int countdown;
        float time;
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(HamsterRaceBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // The track runs from the main block toward HamsterRaceBlock.along; turn() maps the
        // facing's counter-clockwise side, which is along(), to local +X.
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.phase = be.phase();
        // Ticks since the phase started, with partialTick added so motion is smooth; this is 0
        // when there is no level.
        float t = be.getLevel() == null ? 0f : (float) (be.getLevel().getGameTime() - be.phaseStart()) + partialTick;
        // Negative while the countdown runs and 0 or more once the race is on.
        float run = t - HamsterRace.COUNTDOWN_TICKS;
        // Counts down in steps of 10 ticks, so run -25 shows 3, run -0.5 shows 1, and run 0 or
        // more shows nothing.
        s.countdown = s.phase == HamsterRace.PHASE_RACING && run < 0 ? (int) Math.ceil(-run / 10f) : 0;
        s.time = t;
        s.winner = "";
        for (int i = 0; i < HamsterRace.LANES; i++) {
            HamsterRaceBlockEntity.Lane lane = be.lane(i);
            // During a race or its result every lane is drawn, and in other phases only lanes that
            // are not empty.
            s.present[i] = s.phase == HamsterRace.PHASE_RACING || s.phase == HamsterRace.PHASE_RESULT || !lane.empty();
            s.looks[i] = HamsterLook.unpack(lane.look);
            s.wins[i] = lane.wins;
            float progress = switch (s.phase) {
                // Runners stay at the start until the countdown ends, and then follow the timeline
                // from the seed, lane, place and run time.
                case HamsterRace.PHASE_RACING -> run < 0 ? 0f : HamsterRace.progress(be.seed(), i, lane.place, run);
                case HamsterRace.PHASE_RESULT -> 1f;
                default -> 0f;
            };
            // A runner stops its running animation once its progress reaches 1.
            s.running[i] = s.phase == HamsterRace.PHASE_RACING && run >= 0 && progress < 1f;
            // Progress 0.5 maps to -0.35 + 3.65·0.5 = 1.475, and anything above 1 is held at
            // FINISH.
            s.at[i] = START + (FINISH - START) * Math.min(1f, progress);
            // The winner is the lane with place 0, and if none has it the label stays empty.
            if (s.phase == HamsterRace.PHASE_RESULT && lane.place == 0) s.winner = lane.name;
        }
        s.ms = System.currentTimeMillis();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the track spans four blocks

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(HamsterDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            for (int i = 0; i < HamsterRace.LANES; i++) {
                // Lane 0 sits at z -0.36 and each later lane 0.24 further toward +z.
                float z = laneZ(i);
                // A thin divider strip is drawn for every lane, empty or not, just below the floor
                // and 0.1 beyond the lane centre.
                BoxDraw.box(p, vc, START - 0.1f, FLOOR - 0.005f, z + 0.1f, FINISH + 0.1f, FLOOR, z + 0.11f, 0xFFF0F0F0, light);
                if (!s.present[i]) continue;
                // Animation time is scaled by 0.9, and the run amount is 1 while running and 0
                // otherwise.
                HamsterDraw.draw(p, vc, light, new HamsterDraw.Placement(s.at[i], FLOOR, z, 0f, 1f, SCALE),
                        s.looks[i], s.wins[i], s.time * 0.9f, s.running[i] ? 1f : 0f, s.time);
            }
            // Eight 0.125 squares cover z -0.5..0.5 in alternating dark and light.
            for (int k = 0; k < 8; k++) {   // chequered finish line
                float z0 = -0.5f + k * 0.125f;
                BoxDraw.box(p, vc, FINISH, FLOOR - 0.004f, z0, FINISH + 0.06f, FLOOR, z0 + 0.125f,
                        k % 2 == 0 ? 0xFF101010 : 0xFFF8F8F8, light);
            }
        });
        // The countdown comes first, then the winner with "!", then the lobby prompt, and
        // otherwise no label.
        String line = s.countdown > 0 ? String.valueOf(s.countdown)
                : !s.winner.isEmpty() ? s.winner + "!"
                : s.phase == HamsterRace.PHASE_LOBBY ? "PLACE YOUR BETS" : "";
        if (!line.isEmpty()) {
            // Centred over the track's midpoint x 1.475 at height 0.9.
            CabinetScreenRenderer.label(font, pose, collector, line, (START + FINISH) / 2, 0.9f, 0f, 0.02f, 3f,
                    ArcadeFrame.rainbow(s.ms, 0f));
        }
        pose.popPose();
    }

    private static float laneZ(int lane) {
        return -0.36f + lane * 0.24f;
    }
}
