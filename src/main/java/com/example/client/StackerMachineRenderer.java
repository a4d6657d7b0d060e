/*
 * Draws the face of a stacker arcade machine. extractRenderState copies the block entity's tower
 * rows, moving slice, outcome and chosen prize items into a reusable State. submit then reads only
 * that State to queue lamp quads, prize labels, spinning prize items and a tinted glass overlay.
 * Game time plus the partial tick drives the slice position and the item spin. Wall-clock
 * milliseconds drive blinking, the idle demo loop and which prizes are shown. Everything is drawn
 * in a frame turned to the FACING direction, and small z offsets stack the quads in layers.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.StackerRules;
import com.example.block.StackerMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Renders the stacker machine's 7x15 lamp grid, the prize labels and spinning prize items,
 *  and the tinted glass over the front. */
public class StackerMachineRenderer implements BlockEntityRenderer<StackerMachineBlockEntity, StackerMachineRenderer.State> {
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");
    private static final int COLS = ArcadeEconomy.STACKER_COLS;
    private static final int ROWS = ArcadeEconomy.STACKER_ROWS;
    private static final float FRONT_Z = 6.0F;
    private static final float GX0 = -0.4F;
    private static final float GX1 = 0.13F;
    private static final float GY0 = 0.75F;
    private static final float GY1 = 1.78F;
    /**
     * CW equals (GX1 - GX0) / 7, which is 0.53 / 7, and CH equals (GY1 - GY0) / 15, which is 1.03
     * / 15. So the 7x15 cells exactly tile the rectangle from GX0,GY0 to GX1,GY1.
     */
    private static final float CW = 0.07571428F;
    private static final float CH = 0.06866667F;
    private static final float SHELF_X = 0.284F;
    private static final float MINOR_SHELF_Y = 1.2875F;
    private static final float MAJOR_SHELF_Y = 1.6375F;
    /**
     * Both values are in game ticks. Outcome effects last 120 ticks after outcomeTick, and a row
     * counts as stale once more than 1400 ticks have passed since it started.
     */
    private static final long OUTCOME_FX_TICKS = 120L;
    private static final long STALE_TICKS = 1400L;
    private static final long DEMO_SEED = 1592635660L;
    private static final float GLASS_X = 0.40625F;
    private static final float GLASS_Y0 = 0.71875F;
    private static final float GLASS_Y1 = 1.8125F;
    private static final float GLASS_Z = 0.1775F;
    private static final int GLASS_TINT = 516482815;
    private static final int GLASS_GLINT = 654311423;

    /**
     * A per-frame snapshot filled by extractRenderState and read by submit. The object is reused
     * between frames, so every field that can change must be rewritten on each extract.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        long timeMs;
        boolean playing;
        final int[] lefts = new int[ROWS];
        final int[] widths = new int[ROWS];
        /**
         * -1 means there is no moving slice this frame; the lamp code compares rows against it.
         */
        int movingRow = -1;
        int movingLeft, movingWidth;
        boolean movingLive;
        int outcome;
        /**
         * Long.MAX_VALUE keeps lamp from ever entering the outcome-effect branch.
         */
        long outcomeAge = Long.MAX_VALUE;
        int itemLight; // light in front of the machine, at least block light 13
        float spin;
        final ItemStackRenderState minorItem = new ItemStackRenderState();
        final ItemStackRenderState majorItem = new ItemStackRenderState();
    }

    private final Font font;
    private final ItemModelResolver itemModelResolver;

    /**
     * The font is kept for measuring and drawing the prize labels.
     */
    public StackerMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
        this.itemModelResolver = ItemModelResolver.INSTANCE;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 80;
    }

    /**
     * Filters ModBlocks.PLUSHIES by price, keeping their order. Rare keeps prices at or above the
     * rare minimum; common keeps prices at or below the common maximum. A plushie priced between
     * the two limits lands in neither pool. The pool is rebuilt on every extract.
     */
    private static List<Block> plushPool(boolean rare) {
        List<Block> pool = new ArrayList<>();
        for (Block b : ModBlocks.PLUSHIES) {
            int cost = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? cost >= ArcadeEconomy.STACKER_RARE_PLUSH_MIN_PRICE : cost <= ArcadeEconomy.STACKER_COMMON_PLUSH_MAX_PRICE) pool.add(b);
        }
        return pool;
    }

    @Override
    public void extractRenderState(StackerMachineBlockEntity be, State state, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Without a FACING property, the machine is drawn as if it faced north.
        Direction f = be.getBlockState().hasProperty(StackerMachineBlock.FACING)
                ? be.getBlockState().getValue(StackerMachineBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(f);

        // Wall-clock time feeds lamp blinking and prize cycling. Game time feeds the spin and the
        // slice position, so only the latter follow game ticks and partialTick.
        long now = System.currentTimeMillis();
        state.timeMs = now;
        long gt = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        float time = gt + partialTick;
        // The spin advances 2 degrees per tick and wraps at 360.
        state.spin = (time * 2f) % 360f;
        // A row that has run far past its time limit counts as stale, not as playing.
        boolean stale = be.playing() && gt - be.rowStartTick() > STALE_TICKS
                && be.rowStartTick() < 1152921504606846975L;
        state.playing = be.playing() && !stale;

        for (int r = 0; r < ROWS; r++) {
            state.lefts[r] = be.towerLeft(r);
            state.widths[r] = be.towerWidth(r);
        }
        // movingRow is reset first because the State is reused; otherwise a slice from an earlier
        // frame could linger after play stops.
        state.movingRow = -1;
        if (state.playing && be.width() > 0 && be.row() < ROWS) {
            // Ticks are turned into milliseconds at 50 ms per tick, so 10.5 ticks after the row
            // starts gives 525 ms. A negative value means the row has not started yet: movingLive
            // becomes false, which makes the slice blink, and leftAt is given 0.
            long tMs = (long) ((time - be.rowStartTick()) * 50f);
            state.movingRow = be.row();
            state.movingWidth = be.width();
            state.movingLive = tMs >= 0;
            state.movingLeft = StackerRules.leftAt(be.seed(), be.row(), be.width(), Math.max(0L, tMs));
        }

        state.outcome = be.outcome();
        // The age is counted in game ticks since the outcome was recorded; outcome 0 keeps it at
        // Long.MAX_VALUE.
        state.outcomeAge = be.outcome() != 0 ? gt - be.outcomeTick() : Long.MAX_VALUE;

        if (be.getLevel() != null) {
            // Prize items are lit with the light of the block above and in front of the machine,
            // raised to at least block light 13.
            int world = LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos().above().relative(f));
            state.itemLight = LightCoordsUtil.max(world, LightCoordsUtil.pack(13, 0));
        } else {
            // Without a level, a fixed packed light value is used.
            state.itemLight = 15728880;
        }

        // The minor prize cycles through cheap plushies (gold ingot if none), the major prize
        // alternates between diamond and a pricey plushie.
        List<Block> common = plushPool(false);
        List<Block> rare = plushPool(true);
        ItemStack minor = common.isEmpty() ? new ItemStack(Items.GOLD_INGOT)
                : new ItemStack(common.get((int) ((now / 3000L) % common.size())));
        // The major prize shows a diamond in even 2500 ms windows. In odd windows it shows a rare
        // plushie, and which one advances every 5000 ms.
        ItemStack major = ((now / 2500L) % 2L != 0L) && !rare.isEmpty()
                ? new ItemStack(rare.get((int) ((now / 5000L) % rare.size())))
                : new ItemStack(Items.DIAMOND);
        // The block position, cut down to an int, seeds the item models. The major item uses seed
        // + 1 so the two seeds differ.
        int seed = (int) be.getBlockPos().asLong();
        itemModelResolver.updateForTopItem(state.minorItem, minor, ItemDisplayContext.FIXED, be.getLevel(), null, seed);
        itemModelResolver.updateForTopItem(state.majorItem, major, ItemDisplayContext.FIXED, be.getLevel(), null, seed + 1);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // The pose moves to the block's horizontal center before rotating, so the turn happens
        // around that center. After the turn it shifts 0.135 along the local z axis.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot + 180f));
        poseStack.translate(0F, 0F, 0.135F);

        // Each helper works inside this single push/pop, so all their coordinates share the
        // rotated frame.
        grid(s, poseStack, collector);
        labels(s, poseStack, collector);
        prizes(s, poseStack, collector);
        glass(poseStack, collector);
        poseStack.popPose();
    }

    /** The tinted glass pane over the front plus two faint glint streaks. */
    private void glass(PoseStack poseStack, SubmitNodeCollector collector) {
        collector.submitCustomGeometry(poseStack, GlassRenderType.GLASS, (pose, vc) -> {
            // The first pane spans the full front from -0.40625 to 0.40625 in x. The two glint
            // streaks are narrow strips near its upper-left and lower-right corners.
            pane(pose, vc, -GLASS_X, GLASS_Y0, GLASS_X, GLASS_Y1, GLASS_TINT);
            pane(pose, vc, -0.34625F, 1.5125F, -0.31625F, 1.7525F, GLASS_GLINT);
            pane(pose, vc, 0.30625F, 0.79875F, 0.32625002F, 1.11875F, GLASS_GLINT);
        });
    }

    /**
     * Four corners in counter-clockwise order at the fixed GLASS_Z depth, with one color for all
     * of them.
     */
    private static void pane(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, int color) {
        vc.addVertex(pose, x0, y0, GLASS_Z).setColor(color);
        vc.addVertex(pose, x1, y0, GLASS_Z).setColor(color);
        vc.addVertex(pose, x1, y1, GLASS_Z).setColor(color);
        vc.addVertex(pose, x0, y1, GLASS_Z).setColor(color);
    }

    /** Translucent position-color quads that write color only, no depth, with culling off. */
    private static final class GlassRenderType extends RenderType {
        /**
         * Built once when the class loads. It uses a 256-byte buffer, no crumbling overlay, and
         * sorting on upload so translucent quads are ordered. It draws POSITION_COLOR vertices,
         * which matches pane setting only position and color.
         */
        static final RenderType GLASS = RenderType.create(
                "minigamesarcade_stacker_glass",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL) // panes show from both sides
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));

        private GlassRenderType() {
            super("", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 0, false, false, () -> {}, () -> {});
        }
    }

    private static void rect(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, int color, float z) {
        // Every rect is lit with the same fixed packed light, so lamp brightness does not depend
        // on world light.
        int light = 15728880;
        // All vertices share one UV so the whole quad samples a single texel of the glow texture.
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
    }

    /** Soft oval drawn from the right half of the glow texture. */
    private static void dot(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy, float rx, float ry, int color, float z) {
        int light = 15728880;
        vc.addVertex(pose, cx - rx, cy - ry, z).setColor(color).setUv(0.5F, 1F).setLight(light);
        vc.addVertex(pose, cx + rx, cy - ry, z).setColor(color).setUv(1F, 1F).setLight(light);
        vc.addVertex(pose, cx + rx, cy + ry, z).setColor(color).setUv(1F, 0F).setLight(light);
        vc.addVertex(pose, cx - rx, cy + ry, z).setColor(color).setUv(0.5F, 0F).setLight(light);
    }

    /**
     * Cell centers, for example cx(0) = -0.4 + 0.5 * 0.0757 ≈ -0.362.
     */
    private static float cx(int c) { return GX0 + (c + 0.5F) * CW; }
    private static float cy(int r) { return GY0 + (r + 0.5F) * CH; }

    /** Lamp color for one cell: outcome effects, the live tower and moving slice, or the idle demo. */
    private static int lamp(State s, int r, int c) {
        long t = s.timeMs;
        // The per-row color from StackerScreen.GLOW is used for lit tower cells.
        int base = StackerScreen.GLOW[r];
        // Outcome effects take priority over both play and the demo, for 120 ticks after the
        // outcome is recorded.
        if (s.outcomeAge < OUTCOME_FX_TICKS) {
            boolean onTower = s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r];
            switch (s.outcome) {
                case 2 -> {
                    // The lower ten rows flash gold.
                    if (r < 10 && t / 200L % 2L == 0L) return 0xFFFFD54F;
                    return onTower ? base : 0;
                }
                case 3 -> {
                    // Rainbow sparkles over the grid.
                    if ((t / 90L + r + c) % 3L == 0L) {
                        float hue = ((t / 8L + r * 20L) % 360L) / 360f;
                        return ArcadeFrame.hsv(hue, 0.6f, 1f);
                    }
                    return onTower ? base : 0;
                }
                // This covers any nonzero outcome other than 2 and 3. Tower cells blink red in 250
                // ms phases and all other cells stay dark.
                default -> {
                    return onTower && (t / 250L % 2L == 0L) ? 0xFFFF3030 : 0;
                }
            }
        }
        // Settled tower cells are checked first, so they keep their row color even where the
        // moving slice overlaps them.
        if (s.playing) {
            if (s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r]) return base;
            if (r == s.movingRow && c >= s.movingLeft && c < s.movingLeft + s.movingWidth) {
                return s.movingLive || t / 120L % 2L == 0L ? 0xFFFFFFFF : 0;
            }
            return 0;
        }
        // Idle: a looping demo that builds the tower, flashes it, then wipes it with a rainbow band.
        long cyc = t % 12000L;
        int built = (int) Math.min(ROWS, cyc / 500L);
        if (cyc >= 9000L) {
            // A six-row rainbow band moves down from the top, one row per 120 ms. At cyc 9600,
            // wipe is 5, so rows 10 to 14 are in the band and rows below 10 still show the demo.
            // Rows above the band go dark.
            int wipe = (int) ((cyc - 9000L) / 120L);
            if (r < ROWS - wipe + 6 && r >= ROWS - wipe) {
                return ArcadeFrame.hsv((r * 24L + t / 6L) % 360L / 360f, 0.7f, 1f);
            }
            if (r < ROWS - wipe) return demoLamp(r, c, base);
            return 0;
        }
        if (cyc >= 7500L) return t / 150L % 2L == 0L ? demoLamp(r, c, 0xFFFFD54F) : demoLamp(r, c, base);
        if (r < built) return demoLamp(r, c, base);
        if (r == built) {
            int w = demoWidth(r);
            // The row being built slides through leftAt at three times real speed, with the phase
            // starting again every 500 ms.
            int l = StackerRules.leftAt(DEMO_SEED, r, w, (cyc % 500L) * 3L);
            return c >= l && c < l + w ? 0xFFFFFFFF : 0;
        }
        return 0;
    }

    private static int demoWidth(int r) { return StackerRules.width(r, 3); }

    private static int demoLamp(int r, int c, int color) {
        int w = demoWidth(r);
        // The demo tower's left edge is 1 + phase0 % 3, clamped to 0 through COLS - w. For
        // example, phase0 % 3 = 1 gives a left edge of 2.
        int l = Math.max(0, Math.min(COLS - w,
                2 + StackerRules.phase0(DEMO_SEED, r) % 3 - 1));
        return c >= l && c < l + w ? color : 0;
    }

    private void grid(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // Lamp colors are worked out before the geometry callback, so the callback only emits
        // quads.
        int[][] lamps = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) lamps[r][c] = lamp(s, r, c);
        long t = s.timeMs;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // The z values set the layers: the dark backing at 0, glow pads at 0.001, dim lamps at
            // 0.002, lit lamps at 0.003, the shine at 0.004, glows at 0.005 and stripes at 0.006.
            rect(pose, vc, GX0 - 0.02F, GY0 - 0.02F, GX1 + 0.02F, GY1 + 0.02F, 0xFF05030A, 0F);
            // Each lamp is inset by 12% of the cell on every side, leaving dark gaps. For example,
            // px ≈ 0.0091 when CW is 0.0757.
            float px = 0.12F * CW, py = 0.12F * CH;
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    float x = GX0 + c * CW;
                    float y = GY0 + r * CH;
                    int on = lamps[r][c];
                    if (on == 0) {
                        // Unlit cells still show their row color, scaled to 16%, so the grid reads
                        // as unlit bulbs rather than empty space.
                        int dim = NeonSignRenderer.scaleRgb(StackerScreen.GLOW[r], 0.16f);
                        rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, dim, 0.002f);
                    } else {
                        rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, on, 0.003f);
                        // Shine band near the top of the lamp plus a soft glow around it.
                        rect(pose, vc, x + px * 2f, y + CH - py * 3f,
                                x + CW - px * 2f, y + CH - py * 2f, 0x80FFFFFF, 0.004f);
                        dot(pose, vc, cx(c), cy(r), CW * 0.95f, CH * 0.95f,
                                ArcadeFrame.withAlpha(on & 0xFFFFFF, 96), 0.005f);
                    }
                }
            }
            // Tier stripes: gold marks the minor prize line, pink the top (major) line.
            float pulse = 0.6f + 0.4f * (float) Math.sin(t / 240.0);
            // The gold stripe sits on the lower edge of row STACKER_MINOR_ROW; the pink stripe
            // sits on the top edge GY1.
            float minorY = GY0 + ArcadeEconomy.STACKER_MINOR_ROW * CH;
            int gold = ArcadeFrame.withAlpha(0xFFD54F, (int) (255 * pulse));
            int pink = ArcadeFrame.withAlpha(0xFF3EC8, (int) (255 * pulse));
            rect(pose, vc, GX0 - 0.02F, minorY - 0.004F, GX1 + 0.02F, minorY + 0.004F, gold, 0.006f);
            rect(pose, vc, GX0 - 0.02F, GY1 - 0.004F, GX1 + 0.02F, GY1 + 0.004F, pink, 0.006f);
            // The x value -0.135 is the midpoint of GX0 and GX1. The radius of 0.318 reaches a
            // little past the grid's half-width of 0.265.
            dot(pose, vc, -0.135F, minorY, 0.318F, 0.03F,
                    ArcadeFrame.withAlpha(0xFFD54F, 64), 0.005f);
            dot(pose, vc, -0.135F, GY1, 0.318F, 0.03F,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.005f);
            // Soft glow pads behind each prize.
            dot(pose, vc, SHELF_X, MINOR_SHELF_Y + 0.08F, 0.14F, 0.12F,
                    ArcadeFrame.withAlpha(0xFFD54F, 48), 0.001f);
            dot(pose, vc, SHELF_X, MAJOR_SHELF_Y + 0.08F, 0.14F, 0.12F,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.001f);
        });
    }

    private void labels(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        float lx = SHELF_X;
        // Each label sits 0.075 below its shelf height, in the shelf's color.
        label(poseStack, collector, Component.translatable("minigamesarcade.stacker.minor").getString(),
                lx, MINOR_SHELF_Y - 0.075f, 0xFFFFD54F);
        label(poseStack, collector, Component.translatable("minigamesarcade.stacker.major").getString(),
                lx, MAJOR_SHELF_Y - 0.075f, 0xFFFF3EC8);
    }

    /** One line, at most 0.2 blocks wide, centered on lx. */
    private void label(PoseStack poseStack, SubmitNodeCollector collector, String text, float lx, float cy, int color) {
        // Math.max(1, ...) keeps the scale finite for empty text.
        int w = Math.max(1, font.width(text));
        // For example, 50 font units gives 0.2 / 50 = 0.004, so the text is exactly 0.2 blocks
        // wide. Short text is capped at 0.006 per unit, so 20 units come out 0.12 wide.
        float sc = Math.min(0.006f, 0.2f / w);
        poseStack.pushPose();
        poseStack.translate(lx, cy, 0.030f);
        // The negative y scale flips the font's downward y axis to point up in world space.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // Drawing at x = -w / 2 centers the line on lx, and y = -4 moves it up to roughly center
        // it on cy.
        collector.submitText(poseStack, -w / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0, -16777216);
        poseStack.popPose();
    }

    private void prizes(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        float lx = SHELF_X;
        if (!s.minorItem.isEmpty()) {
            poseStack.pushPose();
            // Items sit at z 0.06, in front of the labels at 0.03 and behind the glass at 0.1775.
            poseStack.translate(lx, MINOR_SHELF_Y + 0.090f, 0.060f);
            poseStack.mulPose(Axis.YP.rotationDegrees(s.spin));
            poseStack.scale(0.18f, 0.18f, 0.18f);
            s.minorItem.submit(poseStack, collector, s.itemLight, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
        if (!s.majorItem.isEmpty()) {
            poseStack.pushPose();
            // The major prize bobs by ±0.008 with a period of 2π * 500 ms, about 3.1 s. It spins
            // opposite to the minor prize.
            float bob = (float) Math.sin(s.timeMs / 500.0) * 0.008f;
            poseStack.translate(lx, MAJOR_SHELF_Y + 0.090f + bob, 0.060f);
            poseStack.mulPose(Axis.YP.rotationDegrees(-s.spin));
            poseStack.scale(0.18f, 0.18f, 0.18f);
            s.majorItem.submit(poseStack, collector, s.itemLight, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

}
