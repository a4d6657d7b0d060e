/*
 * Registers the golf renderers, a HUD callback and a level-render callback, and holds the logic
 * behind both callbacks, which read the local player every frame. The HUD draws a power bar only
 * while the putter is being used. The aim pass draws a dashed line from the player's nearest owned
 * ball whenever the putter is in the main hand. Both take their power from the shared helper,
 * which adds the partial tick to the use time so the reading moves smoothly between ticks.
 */
package com.example.client.golf;

import com.example.client.ArcadeFrame;
import com.example.client.BoxDraw;
import com.example.client.compat.LevelRenderContext;
import com.example.client.compat.LevelRenderEvents;
import com.example.client.compat.RenderTypes;
import com.example.client.platform.BlockEntityRendererRegistry;
import com.example.client.platform.EntityRendererRegistry;
import com.example.client.platform.HudRenderCallback;
import com.example.golf.GolfBallEntity;
import com.example.golf.ModGolf;
import com.example.golf.PutterItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * All golf rendering and HUD, client-only: the golf renderers, the putter power bar and the
 * dashed aim line from the player's own ball.
 */
public final class GolfClient {
    private GolfClient() {}

    public static void register() {
        BlockEntityRendererRegistry.register(ModGolf.MARKER_ENTITY, GolfMarkerRenderer::new);
        BlockEntityRendererRegistry.register(ModGolf.WINDMILL_ENTITY, GolfWindmillRenderer::new);
        EntityRendererRegistry.register(ModGolf.BALL, GolfBallRenderer::new);

        HudRenderCallback.EVENT.register((HudRenderCallback.Callback) GolfClient::hud);
        LevelRenderEvents.COLLECT_SUBMITS.register(GolfClient::aim);
    }

    /**
     * True only while an item is in use and that item is the putter; a null player counts as not
     * charging, which also covers hud's null case.
     */
    private static boolean charging(@Nullable LocalPlayer player) {
        return player != null && player.isUsingItem() && player.getUseItem().is(ModGolf.PUTTER);
    }

    private static float power(LocalPlayer player, float partial) {
        return PutterItem.power(player.getTicksUsingItem() + partial);
    }

    private static void hud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!charging(player) || mc.options.hideGui) return;
        float p = power(player, delta.getGameTimeDeltaPartialTick(false));

        // Power bar under the crosshair: green through yellow into red.
        final int w = 80, h = 7;
        int x = g.guiWidth() / 2 - w / 2;
        int y = g.guiHeight() / 2 + 14;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xC0000000);
        // Picks the colour in two halves: below 0.5 it blends green to yellow by p*2, and above
        // that yellow to red by (p-0.5)*2, so p = 0.75 lands halfway between yellow and red.
        int col = p < 0.5f
                ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFE04A, p * 2f)
                : ArcadeFrame.lerpColor(0xFFFFE04A, 0xFFFF4040, (p - 0.5f) * 2f);
        // The fill width truncates w*p to whole pixels, so p = 0.5 fills 40 of the 80.
        g.fill(x, y, x + (int) (w * p), y + h, col);
        // Tick marks at 25/50/75%.
        for (int i = 1; i < 4; i++) {
            g.fill(x + w * i / 4, y, x + w * i / 4 + 1, y + h, 0x60000000);
        }
        String label = Component.translatable("minigamesarcade.golf.power", Math.round(p * 100f)).getString();
        g.drawString(mc.font, label, g.guiWidth() / 2 - mc.font.width(label) / 2, y + h + 3,
                0xFFFFFFFF, true);
    }

    /** The nearest of YOUR balls — the one you're putting; other players' balls don't draw a line. */
    @Nullable
    private static GolfBallEntity myBall(LocalPlayer player) {
        // Searches only within 4 blocks of the player's bounding box and keeps balls whose owner
        // matches the player's UUID; the loop then keeps the smallest squared distance, and with
        // no match the method returns null.
        List<GolfBallEntity> balls = player.level().getEntitiesOfClass(GolfBallEntity.class,
                player.getBoundingBox().inflate(4.0), b -> player.getUUID().equals(b.owner()));
        GolfBallEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (GolfBallEntity b : balls) {
            double d = b.distanceToSqr(player);
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    private static void aim(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !player.getMainHandItem().is(ModGolf.PUTTER)) return;
        GolfBallEntity ball = myBall(player);
        if (ball == null) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Aim along the horizontal part of the look direction.
        Vec3 look = player.getViewVector(partial);
        Vec3 dir = new Vec3(look.x, 0, look.z);
        if (dir.lengthSqr() < 1.0e-4) return; // looking straight down
        dir = dir.normalize();
        // Typical preview for an idle ball, a live gauge reading while charging.
        float p = charging(player) ? power(player, partial) : 0.25f;
        // The line runs 1 + 4p blocks, so the idle preview of 0.25 gives a 2.0-block line.
        double length = 1.0 + 4.0 * p;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 from = ball.getPosition(partial);
        PoseStack poseStack = ctx.poseStack();
        poseStack.pushPose();
        // Moves the pose to the ball's interpolated position relative to the camera, raised by
        // 0.01, so the dash offsets below are in blocks from the ball.
        poseStack.translate(from.x - cam.x, from.y - cam.y + 0.01, from.z - cam.z);

        // Dashes marching out to the shot length, in alternating colours.
        Vec3 d = dir;
        // Wall-clock time, not game time, drives the march, and it is read once so every dash in a
        // frame shares one shift; the lambda captures d because dir is reassigned and so cannot be
        // captured.
        long time = System.currentTimeMillis();
        ctx.submitNodeCollector().submitCustomGeometry(poseStack,
                RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
            final float size = 0.05f;
            // Dashes are spaced 0.30 apart and the shift climbs from 0 to 0.30 every 600 ms, which
            // moves them outward. At length 2.0, n is 6, and the break drops the sixth dash at 1.8
            // + shift once the shift passes 0.2, until the cycle restarts.
            int n = (int) (length / 0.30);
            float shift = (time % 600L) / 600f * 0.30f;
            for (int i = 1; i <= n; i++) {
                float t = i * 0.30f + shift;
                if (t > length) break;
                float x = (float) (d.x * t), z = (float) (d.z * t);
                int c = (i % 2 == 0) ? 0xFFFFFFFF : 0xFFFFE04A;
                BoxDraw.box(pose, vc, x - size / 2, 0, z - size / 2,
                        x + size / 2, size * 0.4f, z + size / 2, c, 0xF000F0);
            }
        });
        poseStack.popPose();
    }
}
