/*
 * Only the controller panel draws anything. For other panels, extractRenderState marks them as
 * non-controllers and returns early, and submit returns at once. For the controller, the snapshot
 * holds the wall size (at least 1 by 1), the theme wrapped into range, the row count, and the game
 * picked from wall-clock time. submit draws a dark backing and two frame bars as flat quads at the
 * panel front. It then draws the title and up to rows entries as scaled labels whose line height
 * is fitted to the wall height.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A leaderboard wall, drawn once from its controller (the lowest, leftmost panel) across the whole
 * {@code wallW x wallH} wall: a themed frame, the current game's title and its top rows, cycling
 * through the configured games every {@code cycle} seconds.
 */
public class LeaderboardRenderer implements BlockEntityRenderer<LeaderboardBlockEntity, LeaderboardRenderer.State> {
    /** Frame and title colours per theme (LEADERBOARD_THEMES of them). */
    private static final int[] FRAME = {0xFFFF3EC8, 0xFF4AE0FF, 0xFFFFC21A, 0xFF7CFF4C, 0xFFB46CFF};
    private static final float FACE = -0.3125f + 0.004f;   // the panel's front, 3 px deep at the back

    private final Font font;

    public LeaderboardRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        boolean controller;
        Direction facing = Direction.NORTH;
        int w = 1, h = 1, theme, rows;
        String game = "";
        List<ScoreEntry> board = List.of();
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(LeaderboardBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.controller = be.getBlockPos().equals(be.controllerPos());
        if (!s.controller) return;
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.w = Math.max(1, be.wallW());
        s.h = Math.max(1, be.wallH());
        // floorMod keeps the theme in range even when negative: -1 becomes LEADERBOARD_THEMES - 1,
        // which indexes FRAME.
        s.theme = Math.floorMod(be.theme(), ArcadeEconomy.LEADERBOARD_THEMES);
        s.rows = be.rows();
        s.ms = System.currentTimeMillis();
        // An empty string is handled separately because split would return one empty element
        // rather than none.
        String[] games = be.games().isEmpty() ? new String[0] : be.games().split(",");
        List<List<ScoreEntry>> boards = be.boards();
        // Names without a board, and boards without a name, beyond the shorter list are never
        // shown.
        int n = Math.min(games.length, boards.size());
        // Counts whole cycle periods since the epoch, modulo n. With cycle 10 and three games,
        // each game shows for 10 s and the sequence repeats every 30 s. A cycle of 0 or less
        // counts as 1 s.
        int i = n == 0 ? 0 : (int) ((s.ms / (Math.max(1, be.cycle()) * 1000L)) % n);
        s.game = n == 0 ? "" : games[i].trim();
        s.board = n == 0 ? List.of() : boards.get(i);
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // a wall reaches past its controller

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!s.controller) return;
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        // The wall runs to local +X (the facing's counter-clockwise side) and up; centre on it.
        float cx = (s.w - 1) / 2f, x0 = -0.5f + 0.04f, x1 = s.w - 0.5f - 0.04f, top = s.h - 0.04f;
        int frame = FRAME[s.theme];
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            // The backing sits 0.001 behind the frame bars so the bars draw over it.
            BoxDraw.front(p, vc, x0, 0.04f, x1, top, FACE - 0.001f, 0xFF0A0818, 15728880);
            BoxDraw.front(p, vc, x0, top - 0.03f, x1, top, FACE, frame, 15728880);
            BoxDraw.front(p, vc, x0, 0.04f, x1, 0.07f, FACE, frame, 15728880);
        });
        float width = s.w - 0.2f;
        ArcadeGame g = ArcadeGame.byId(s.game);
        // The title has three fallbacks: the block's own name when no game is set, the ArcadeGame
        // title for a known game, and otherwise the generic game key.
        String title = s.game.isEmpty() ? Component.translatable("block.minigamesarcade.leaderboard").getString()
                : g != null ? Component.translatable(g.titleKey()).getString()
                : Component.translatable("minigamesarcade.game." + s.game).getString();
        // The usable height is shared among the visible rows plus two lines for the title, capped
        // at 0.16. For h = 1 with 5 rows, 0.7 / 7 = 0.1. For h = 3 with 10 rows, 2.7 / 12 = 0.225,
        // which is capped to 0.16. With no rows, the divisor is 1 + 2 = 3.
        float lineH = Math.min(0.16f, (s.h - 0.3f) / (Math.max(1, Math.min(s.rows, s.board.size())) + 2));
        CabinetScreenRenderer.label(font, pose, collector, title, cx, top - 0.1f - lineH / 2, FACE + 0.002f,
                lineH / 9f * 1.3f, width, ArcadeFrame.rainbow(s.ms, 0f));
        int shown = Math.min(s.rows, s.board.size());
        for (int r = 0; r < shown; r++) {
            ScoreEntry e = s.board.get(r);
            // First place is gold, second and third are light, and the rest are grey.
            int col = r == 0 ? 0xFFFFD54F : r < 3 ? 0xFFE0E0F0 : 0xFF9AA0B8;
            CabinetScreenRenderer.label(font, pose, collector, (r + 1) + ". " + e.name() + "  " + e.score(),
                    cx, top - 0.1f - lineH * (r + 2), FACE + 0.002f, lineH / 9f, width, col);
        }
        pose.popPose();
    }
}
