package com.example.client;

import com.example.arcade.DuckRules;
import com.example.block.entity.HookADuckBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the hook-a-duck booth: string lights on the tub rim, the striped parasol on
 * its pole, the ducks swimming on the {@link DuckRules} clock, the operator board
 * above the canopy and a little "+N" over each caught duck.
 */
public class HookADuckRenderer implements BlockEntityRenderer<HookADuckBlockEntity, HookADuckRenderer.State> {

    private static final float WATER = 0.5625f;   // water level the ducks swim at

    // Booth geometry (block-local, block centred on x/z): a square tub, with the
    // parasol rising from its middle.
    private static final float RIM_Y = 0.75f;     // top of the tub rim
    private static final float POLE_TOP = 2.82f;  // top of the striped pole
    private static final float CANOPY_APEX = 2.66f;
    private static final float CANOPY_RIM = 2.16f;
    private static final float CANOPY_R = 1.62f;  // canopy overhangs the tub edge a little
    private static final int GORES = 12;          // triangle panels around the parasol
    private static final float SIGN_Y0 = 2.80f;   // operator board on the pole — just
    private static final float SIGN_Y1 = 3.16f;   //   above the canopy apex
    private static final float SIGN_HALF = 0.5f;

    private static final int LIFT_TICKS = 26;     // a caught duck's hop out of the water

    private static final int RED = 0xFFE3263A;    // pole/canopy red
    private static final int CREAM = 0xFFF8F0E0;  // canopy panels
    private static final int GOLD = 0xFFFFC21A;   // trim and pole collar
    private static final int BEAK = 0xFFFF8A1A;   // duck beak

    private final Font font;

    public HookADuckRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        boolean active;
        double now;
        double t;             // round clock fed to the duck motion (level clock when idle)
        long startTick, endTick;
        int hooks, tickets;
        List<DuckRules.Duck> ducks = List.of();
        int[] caughtAt = new int[0];
        int bite = -1;        // duck mid-snap, -1 if none
        double sinceBite;
        // last-round summary for the operator board's after-glow
        int lastTickets;
        double sinceFinish;   // ticks since the round ended
        long timeMs;          // wall clock for the colour cycling
        Vec3 camera = Vec3.ZERO, origin = Vec3.ZERO;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(HookADuckBlockEntity be, State s, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.now = be.getLevel() == null ? 0.0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.startTick = be.startTick();
        s.endTick = be.endTick();
        // Clamped at 0 so a round whose start tick is still ahead of the interpolated time never
        // feeds a negative clock to the duck motion.
        s.t = s.active ? Math.max(0.0, s.now - s.startTick) : s.now;   // idle ducks swim on the level clock
        s.hooks = be.hooks();
        s.tickets = be.tickets();
        s.ducks = be.ducks();
        int n = s.ducks.size();
        // State objects are reused between frames, so the catch array is only reallocated when the
        // duck count changes; every slot is rewritten below.
        if (s.caughtAt.length != n) s.caughtAt = new int[n];
        // Outside a round every slot is -1, so no duck is drawn hopping or gets a popup.
        for (int i = 0; i < n; i++) s.caughtAt[i] = s.active ? be.caughtAt(i) : -1;
        s.bite = s.active ? be.bite() : -1;
        // Either gap can be negative or very large before a bite or finish tick means anything;
        // readers check the range or the active flag first.
        s.sinceBite = s.now - be.biteTick();
        s.lastTickets = be.lastTickets();
        s.sinceFinish = s.now - be.finishTick();
        s.timeMs = System.currentTimeMillis();
        s.camera = cameraPos;
        s.origin = Vec3.atBottomCenterOf(be.getBlockPos());
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the booth reaches well beyond its own block
    public int getViewDistance() { return 48; }
    @Override public AABB getRenderBoundingBox(HookADuckBlockEntity be) { return be.renderBox(); }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Shifts to the block centre so booth geometry sits on x/z = 0; this must match the
        // Vec3.atBottomCenterOf origin used for the popup camera maths.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(9, 0));   // never pitch black

        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
            rimBulbs(pose, vc, s, light);
            pole(pose, vc, light);
            canopy(pose, vc, s, light);
            signBox(pose, vc, s);
            ducks(pose, vc, s, light);
            topDuck(pose, vc, s);
        });
        signText(poseStack, collector, s);
        if (s.active) popups(poseStack, collector, s);
        poseStack.popPose();
    }

    /** A fresh pose stack starting from the given pose. */
    private static PoseStack child(PoseStack.Pose pose) {
        // Copies both the pose and normal matrices, so turns applied to the child leave the shared
        // pose untouched for the next part.
        PoseStack ps = new PoseStack();
        ps.last().pose().set(pose.pose());
        ps.last().normal().set(pose.normal());
        return ps;
    }

    /** Double-sided quad — pair with {@link BoxDraw#shade} for the under side. */
    private static void twoSided(PoseStack.Pose p, VertexConsumer vc, int top, int under, int light,
                                 float nx, float ny, float nz,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float cx, float cy, float cz, float dx, float dy, float dz) {
        BoxDraw.quad(p, vc, top, light, nx, ny, nz, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz);
        BoxDraw.quad(p, vc, under, light, -nx, -ny, -nz, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz);
    }

    /** String-light palette cycled around the booth. */
    private static final int[] BULBS = {0xFFFF4A5A, 0xFFFFE04A, 0xFF4AE0FF, 0xFF7CFF6A};

    /** Whether bulb k is lit right now — a fast chase during a round, a slow blink otherwise. */
    private static boolean bulbOn(int k, long ms, boolean active) {
        // During a round, three of every four bulbs are lit and the dark gap moves one bulb every
        // 90 ms: at 0 ms bulbs 0, 4, 8… are out, at 90 ms bulbs 3, 7, 11… are. When idle,
        // neighbouring bulbs swap every 450 ms.
        return active ? (ms / 90 + k) % 4 != 0 : (ms / 450 + k) % 2 == 0;
    }

    private static int bulb(int k, long ms, boolean active) {
        int c = BULBS[k % BULBS.length];
        // Unlit bulbs are drawn at 45% brightness rather than hidden.
        return bulbOn(k, ms, active) ? c : BoxDraw.shade(c, 0.45f);
    }

    /** Full-bright while lit (it's a glowing bulb), normal light when out. */
    private static int bulbLight(int k, long ms, boolean active, int light) {
        // 15728880 is the packed full-bright light value.
        return bulbOn(k, ms, active) ? 15728880 : light;
    }

    /** String lights along the tub rim — the booth's always-on sparkle. */
    private void rimBulbs(PoseStack.Pose p, VertexConsumer vc, State s, int light) {
        float c = 1.4375f;   // tub corner coordinate (block-local, x/z centred)
        int perSide = 12;
        int k = 0;
        for (int side = 0; side < 4; side++) {
            for (int i = 0; i < perSide; i++) {
                // Bulb centres at the middle of twelve equal cells across -1.5..1.5, from -1.375
                // to 1.375; the corner posts cover the ends.
                float u = -1.5f + (i + 0.5f) * (3.0f / perSide);
                // Sides 2 and 3 negate u so the chain walks the rim in one direction. With k
                // counting on across corners, the chase runs around unbroken, and 48 bulbs wrap
                // evenly on the 4-step colour and chase cycles.
                float x = switch (side) { case 0 -> u; case 1 -> c; case 2 -> -u; default -> -c; };
                float z = switch (side) { case 0 -> -c; case 1 -> u; case 2 -> c; default -> -u; };
                int col = bulb(k, s.timeMs, s.active);
                int bl = bulbLight(k++, s.timeMs, s.active, light);
                BoxDraw.box(p, vc, x - 0.025f, RIM_Y, z - 0.025f, x + 0.025f, RIM_Y + 0.04f, z + 0.025f, col, bl);
            }
        }
        // gold posts with light caps on the four corners
        for (int cx = -1; cx <= 1; cx += 2) for (int cz = -1; cz <= 1; cz += 2) {
            float x = cx * c, z = cz * c;
            BoxDraw.box(p, vc, x - 0.07f, RIM_Y, z - 0.07f, x + 0.07f, RIM_Y + 0.12f, z + 0.07f, GOLD, light);
            BoxDraw.box(p, vc, x - 0.04f, RIM_Y + 0.12f, z - 0.04f, x + 0.04f, RIM_Y + 0.17f, z + 0.04f, 0xFFFFE27A, light);
        }
    }

    /** The pole, banded in red and cream, with a gold collar at its foot. */
    private void pole(PoseStack.Pose p, VertexConsumer vc, int light) {
        float w = 0.045f;
        int seg = 0;
        // Bands 0.14 tall; the last is clipped to POLE_TOP. The run of 2.0075 gives 14 full bands
        // plus a 0.0475 sliver.
        for (float y = 0.8125f, y1; y < POLE_TOP; y = y1) {
            y1 = Math.min(POLE_TOP, y + 0.14f);
            BoxDraw.box(p, vc, -w, y, -w, w, y1, w, (seg++ % 2 == 0) ? RED : CREAM, light);
        }
        BoxDraw.box(p, vc, -0.09f, 0.8125f, -0.09f, 0.09f, 0.8725f, 0.09f, GOLD, light); // rim collar
    }

    /** The parasol — red/cream wedge panels, a valance with gold trim, a finial. */
    private void canopy(PoseStack.Pose p, VertexConsumer vc, State s, int light) {
        float valance = 0.16f;
        for (int g = 0; g < GORES; g++) {
            double a0 = Math.PI * 2 * g / GORES, a1 = Math.PI * 2 * (g + 1) / GORES;
            float x0 = (float) Math.cos(a0) * CANOPY_R, z0 = (float) Math.sin(a0) * CANOPY_R;
            float x1 = (float) Math.cos(a1) * CANOPY_R, z1 = (float) Math.sin(a1) * CANOPY_R;
            // GORES must stay even for red and cream to alternate all the way round; with an odd
            // count, the last and first panels would share a colour.
            int col = (g % 2 == 0) ? RED : CREAM;
            int under = BoxDraw.shade(col, 0.72f);
            // dome slope: gore plane tilted up toward the apex
            twoSided(p, vc, col, under, light, 0, 1, 0,
                    0, CANOPY_APEX, 0, x0, CANOPY_RIM, z0, x1, CANOPY_RIM, z1, 0, CANOPY_APEX, 0);
            // valance hem in the opposite colour, a pointed flap below it, and a gold stripe along its top
            float mx = (float) Math.cos((a0 + a1) / 2) * CANOPY_R, mz = (float) Math.sin((a0 + a1) / 2) * CANOPY_R;
            // Unit outward normal at the middle of the gore, used for the vertical hem faces.
            float nx = (float) Math.cos((a0 + a1) / 2), nz = (float) Math.sin((a0 + a1) / 2);
            int band = (g % 2 == 0) ? CREAM : RED;
            twoSided(p, vc, band, BoxDraw.shade(band, 0.7f), light, nx, 0, nz,
                    x0, CANOPY_RIM, z0, x1, CANOPY_RIM, z1, x1, CANOPY_RIM - valance, z1, x0, CANOPY_RIM - valance, z0);
            // The last two corners coincide at the gore midpoint, so this quad is a triangular
            // flap hanging 0.10 below the hem.
            twoSided(p, vc, band, BoxDraw.shade(band, 0.7f), light, nx, 0, nz,
                    x0, CANOPY_RIM - valance, z0, x1, CANOPY_RIM - valance, z1,
                    mx, CANOPY_RIM - valance - 0.10f, mz, mx, CANOPY_RIM - valance - 0.10f, mz);
            // Pushed 0.4% outward and slightly taller than the hem top so the trim never shares a
            // plane with the hem quad.
            twoSided(p, vc, GOLD, BoxDraw.shade(GOLD, 0.7f), light, nx, 0, nz,
                    x0 * 1.004f, CANOPY_RIM + 0.012f, z0 * 1.004f, x1 * 1.004f, CANOPY_RIM + 0.012f, z1 * 1.004f,
                    x1 * 1.004f, CANOPY_RIM - 0.02f, z1 * 1.004f, x0 * 1.004f, CANOPY_RIM - 0.02f, z0 * 1.004f);
            // string-light bulb at the hem corner and at the flap tip
            float by = CANOPY_RIM - valance;
            // Indices 2g and 2g+1 give 24 canopy bulbs, a multiple of 4, so the chase also runs
            // seamlessly round the parasol.
            BoxDraw.box(p, vc, x0 - 0.035f, by - 0.06f, z0 - 0.035f, x0 + 0.035f, by, z0 + 0.035f,
                    bulb(g * 2, s.timeMs, s.active), bulbLight(g * 2, s.timeMs, s.active, light));
            float py = CANOPY_RIM - valance - 0.10f;
            BoxDraw.box(p, vc, mx - 0.03f, py - 0.055f, mz - 0.03f, mx + 0.03f, py, mz + 0.03f,
                    bulb(g * 2 + 1, s.timeMs, s.active), bulbLight(g * 2 + 1, s.timeMs, s.active, light));
        }
        // gold finial at the apex
        BoxDraw.box(p, vc, -0.07f, CANOPY_APEX - 0.02f, -0.07f, 0.07f, CANOPY_APEX + 0.05f, 0.07f, GOLD, light);
    }

    /** The operator board box on the pole: four faces, a status border, and a round
     *  countdown bar along its bottom while a round is live. */
    private void signBox(PoseStack.Pose p, VertexConsumer vc, State s) {
        int full = 15728880;   // a neon sign is on regardless of the room
        float h = SIGN_HALF;
        BoxDraw.box(p, vc, -h, SIGN_Y0, -h, h, SIGN_Y1, h, 0xFF14213A, full);   // dark plate the glyphs sit on
        // This condition must match the one in signText, or the frame and the text will disagree
        // about the result view. At 20 ticks a second, 140 ticks is a 7-second after-glow.
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 140 && s.lastTickets >= 0;
        int frame = s.active ? 0xFF4AE0FF
                : justEnded ? ArcadeFrame.rainbow(s.timeMs, 0.0f)   // a round just ended: lit up like a cabinet
                : GOLD;
        float e = 0.025f;   // bright trim strips just proud of the plate
        BoxDraw.box(p, vc, -h - 0.01f, SIGN_Y1 - e, -h - 0.01f, h + 0.01f, SIGN_Y1 + 0.01f, h + 0.01f, frame, full);
        BoxDraw.box(p, vc, -h - 0.01f, SIGN_Y0 - 0.01f, -h - 0.01f, h + 0.01f, SIGN_Y0 + e, h + 0.01f, frame, full);
        if (s.active) {     // countdown bar sweeping the round clock
            // Fraction of the round left, with 800 ticks counting as a full bar. For example, 200
            // ticks left gives a bar a quarter of the face wide.
            float left = (float) Math.max(0.0, Math.min(1.0, (s.endTick - s.now) / 800.0));
            // When under a fifth remains, the bar alternates red and green every 150 ms.
            int bar = (left < 0.2f && (s.timeMs / 150) % 2 == 0) ? 0xFFFF4040 : 0xFF7CFF4C;   // heartbeat-red when low
            float by0 = SIGN_Y0 + e, by1 = by0 + 0.022f;
            for (int k = 0; k < 4; k++) {
                PoseStack ps = child(p);
                ps.mulPose(Axis.YP.rotationDegrees(90 * k));
                // The same front strip is drawn on all four faces by turning 90 degrees each time.
                // It sits 0.002 out from the plate and grows from the left edge, inset 0.02.
                BoxDraw.front(ps.last(), vc, -h + 0.02f, by0, -h + 0.02f + (2 * h - 0.04f) * left, by1, h + 0.002f, bar, full);
            }
        }
    }

    /** A spinning golden duck with a crown on top of the board. */
    private void topDuck(PoseStack.Pose p, VertexConsumer vc, State s) {
        PoseStack ps = child(p);
        ps.translate(0, CANOPY_APEX + 0.51f, 0);
        // 1.5 degrees per tick is a full turn every 240 ticks (12 s); the modulo keeps the angle
        // small as game time grows.
        ps.mulPose(Axis.YP.rotationDegrees((float) (s.now * 1.5 % 360)));
        ps.scale(1.6f, 1.6f, 1.6f);
        // A 70 ms glint once in every nine 70 ms steps, the same timing as the golden duck colour.
        boolean glint = (s.timeMs / 70) % 9 == 0;
        duck(ps.last(), vc, glint ? 0xFFFFF6C0 : GOLD, 15728880, true);
    }

    /** The swimming ducks, placed by the {@link DuckRules} clock, plus the hop of
     *  any caught one. */
    private void ducks(PoseStack.Pose p, VertexConsumer vc, State s, int light) {
        for (int i = 0; i < s.ducks.size(); i++) {
            DuckRules.Duck d = s.ducks.get(i);
            int caught = s.caughtAt[i];
            // A caught duck's position is taken at its catch tick, so it stays where it was
            // hooked.
            double at = caught >= 0 ? caught : s.t;   // a caught duck freezes at its lane spot
            double a = s.active ? DuckRules.angle(d, at) : DuckRules.idleAngle(d, at);
            double r = DuckRules.radius(d);
            float x = (float) (Math.cos(a) * r), z = (float) (Math.sin(a) * r);
            // swim heading: tangent to the circle, inner and outer ducks facing opposite ways
            float dx = (float) (d.inner() ? Math.sin(a) : -Math.sin(a));
            float dz = (float) (d.inner() ? -Math.cos(a) : Math.cos(a));
            // The duck model faces +X (the beak is at +x), and a Y turn by θ sends +X to (cos θ,
            // −sin θ), hence −dz.
            float yaw = (float) Math.toDegrees(Math.atan2(-dz, dx));
            // The per-duck phase offset keeps ducks from bobbing in unison; amplitude is ±0.012.
            float bob = (float) Math.sin(s.now * 0.15 + i * 1.7) * 0.012f;

            PoseStack ps = child(p);
            if (caught >= 0) {
                // a caught duck hops up out of the water, spinning, then shrinks away
                double since = s.t - caught;
                // Also skips the wake; a caught duck no longer swims.
                if (since > LIFT_TICKS) continue;   // gone once the hop is over
                float k = (float) (since / LIFT_TICKS);
                // The height curve 0.9k − 0.5k² peaks at k = 0.9 (0.405) and ends at 0.4, plus the
                // 0.02 lift. Spin adds one and a half turns over the hop.
                ps.translate(x, WATER + 0.9f * k - 0.5f * k * k + 0.02f, z);
                ps.mulPose(Axis.YP.rotationDegrees(yaw + 540f * k));
                float sc = 1.0f + 0.4f * k;
                // Scale goes from 1.32 at k = 0.8 to 0.68 at k = 0.9 and 0 at the end.
                if (k > 0.8f) sc *= (1.0f - k) / 0.2f;   // shrink away over the last fifth
                ps.scale(sc, sc, sc);
            } else {
                ps.translate(x, WATER - 0.035f + bob, z);
                ps.mulPose(Axis.YP.rotationDegrees(yaw));
                // bite is -1 when nobody is snapping, which matches no index.
                if (i == s.bite) {
                    // snapping at the hook: a head-jerk shiver
                    float wig = (float) Math.sin(s.sinceBite * 1.3);
                    // Uses the absolute value so the head dips on both halves of the shiver; at
                    // 1.3 radians per tick, one full shake takes about 4.8 ticks.
                    ps.translate(0, -0.03f * Math.abs(wig), 0);
                    ps.mulPose(Axis.XP.rotationDegrees(14f * wig));
                } else {
                    ps.mulPose(Axis.XP.rotationDegrees((float) Math.sin(s.now * 0.11 + i) * 4f));
                }
            }

            int col = colour(d.kind(), s.timeMs);
            // Kind 3 is full-bright and crowned.
            boolean golden = d.kind() == 3;
            duck(ps.last(), vc, col, golden ? 15728880 : light, golden);

            if (caught < 0) {
                // little white wake behind a swimming duck
                PoseStack w = child(p);
                w.translate(x, WATER + 0.003f, z);
                w.mulPose(Axis.YP.rotationDegrees(yaw));
                int foam = 0xFFCFEFFF;
                // The wake sits behind the duck (−X), as two pairs of thin streaks either side of
                // the centreline, 0.003 above the water.
                BoxDraw.box(w.last(), vc, -0.24f, 0.0f, -0.05f, -0.16f, 0.004f, -0.025f, foam, light);
                BoxDraw.box(w.last(), vc, -0.24f, 0.0f, 0.025f, -0.16f, 0.004f, 0.05f, foam, light);
                BoxDraw.box(w.last(), vc, -0.32f, 0.0f, -0.07f, -0.27f, 0.004f, -0.045f, foam, light);
                BoxDraw.box(w.last(), vc, -0.32f, 0.0f, 0.045f, -0.27f, 0.004f, 0.07f, foam, light);
            }
        }
    }

    private static int colour(int kind, long ms) {
        return switch (kind) {
            case 1 -> 0xFF4AA8FF;     // blue
            case 2 -> 0xFFFF78C8;     // pink
            case 3 -> (ms / 70) % 9 == 0 ? 0xFFFFF6C0 : GOLD;   // golden, with a glint
            default -> 0xFFFFDC3A;    // classic yellow
        };
    }

    /** One rubber duck: body, shaded wings, orange beak, black eyes with a white glint
     *  — optionally wearing a gold crown. */
    private static void duck(PoseStack.Pose p, VertexConsumer vc, int body, int light, boolean crown) {
        int wing = BoxDraw.shade(body, 0.86f);
        // body
        BoxDraw.box(p, vc, -0.120f, 0.000f, -0.085f, 0.100f, 0.120f, 0.085f, body, light);
        // tail up behind
        BoxDraw.box(p, vc, -0.160f, 0.060f, -0.050f, -0.110f, 0.150f, 0.050f, body, light);
        // chest
        BoxDraw.box(p, vc, 0.080f, 0.020f, -0.070f, 0.130f, 0.110f, 0.070f, body, light);
        // wings
        BoxDraw.box(p, vc, -0.080f, 0.040f, -0.095f, 0.050f, 0.100f, -0.085f, wing, light);
        BoxDraw.box(p, vc, -0.080f, 0.040f, 0.085f, 0.050f, 0.100f, 0.095f, wing, light);
        // head, looking forward
        BoxDraw.box(p, vc, 0.020f, 0.120f, -0.060f, 0.140f, 0.240f, 0.060f, body, light);
        // orange beak over a darker lower bill
        BoxDraw.box(p, vc, 0.140f, 0.155f, -0.040f, 0.200f, 0.190f, 0.040f, BEAK, light);
        BoxDraw.box(p, vc, 0.140f, 0.140f, -0.030f, 0.180f, 0.155f, 0.030f, BoxDraw.shade(BEAK, 0.8f), light);
        // black eyes with a white glint
        int black = 0xFF101010;
        BoxDraw.box(p, vc, 0.090f, 0.190f, -0.062f, 0.120f, 0.220f, -0.060f, black, light);
        BoxDraw.box(p, vc, 0.090f, 0.190f, 0.060f, 0.120f, 0.220f, 0.062f, black, light);
        BoxDraw.box(p, vc, 0.105f, 0.208f, -0.064f, 0.115f, 0.218f, -0.062f, 0xFFFFFFFF, light);
        BoxDraw.box(p, vc, 0.105f, 0.208f, 0.062f, 0.115f, 0.218f, 0.064f, 0xFFFFFFFF, light);
        if (crown) {
            int c = 0xFFFFE27A;
            BoxDraw.box(p, vc, 0.040f, 0.240f, -0.040f, 0.120f, 0.260f, 0.040f, c, light);   // crown band
            BoxDraw.box(p, vc, 0.040f, 0.260f, -0.040f, 0.060f, 0.290f, -0.020f, c, light);
            BoxDraw.box(p, vc, 0.100f, 0.260f, -0.040f, 0.120f, 0.290f, -0.020f, c, light);
            BoxDraw.box(p, vc, 0.040f, 0.260f, 0.020f, 0.060f, 0.290f, 0.040f, c, light);
            BoxDraw.box(p, vc, 0.100f, 0.260f, 0.020f, 0.120f, 0.290f, 0.040f, c, light);
            BoxDraw.box(p, vc, 0.070f, 0.260f, -0.010f, 0.090f, 0.300f, 0.010f, 0xFFFF4A6A, 15728880); // jewel
        }
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.hook_a_duck." + key, args).getString();
    }

    /** Operator board, all four faces: title + status line (live / result / lobby). */
    private void signText(PoseStack poseStack, SubmitNodeCollector collector, State s) {
        long t = s.timeMs;
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 140 && s.lastTickets >= 0;
        String line2;
        int col2;
        if (s.active) {
            // Rounded up so the board shows 1 until the final tick: 21 ticks left reads 2.
            int secs = Math.max(0, (int) Math.ceil((s.endTick - s.now) / 20.0));
            line2 = tr("board_live", s.hooks, s.tickets, secs);
            col2 = (s.hooks > 1 && secs > 5) ? 0xFFE0E0F0 : 0xFFFFB74D;
        } else if (justEnded) {
            line2 = s.lastTickets > 0 ? tr("board_final", s.lastTickets) : tr("board_final_none");
            col2 = s.lastTickets > 0 ? 0xFFFFD54F : 0xFFB0B0C0;
        } else {
            int phase = (int) ((t / 3000) % 2);  // the two lobby lines take turns every three seconds
            line2 = phase == 0 ? tr("board_insert", 2, 3) : tr("board_every");
            col2 = 0xFF7CFFEA;
        }
        String title = tr("board_title");
        for (int k = 0; k < 4; k++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(90 * k));
            poseStack.translate(0, 0, SIGN_HALF + 0.004f);   // just proud, no z-fighting with the plate
            text(poseStack, collector, title, 0, SIGN_Y1 - 0.13f, 0.0105f, 0.90f, ArcadeFrame.rainbow(t, k * 0.25f));
            text(poseStack, collector, line2, 0, SIGN_Y1 - 0.275f, 0.0062f, 0.90f, col2);
            poseStack.popPose();
        }
    }

    /** Little "+N" rising over each caught duck, turned to face the camera. */
    private void popups(PoseStack poseStack, SubmitNodeCollector collector, State s) {
        for (int i = 0; i < s.ducks.size(); i++) {
            int caught = s.caughtAt[i];
            if (caught < 0) continue;
            double since = s.t - caught;
            // A popup lasts 30 ticks after the catch and rises 0.02 per tick, so it ends 0.6 above
            // its start.
            if (since < 0 || since > 30) continue;
            DuckRules.Duck d = s.ducks.get(i);
            // Uses the round-time angle, since popups are only drawn during a round.
            double a = DuckRules.angle(d, caught);
            double r = DuckRules.radius(d);
            float x = (float) (Math.cos(a) * r), z = (float) (Math.sin(a) * r);
            // direction from the duck to the camera
            double cx = s.camera.x - (s.origin.x + x), cz = s.camera.z - (s.origin.z + z);
            int pay = DuckRules.tickets(d.kind());
            // Golden ducks get one fixed gold here rather than the glinting colour; the OR forces
            // an opaque alpha.
            int col = d.kind() == 3 ? 0xFFFFD54F : colour(d.kind(), s.timeMs) | 0xFF000000;
            poseStack.pushPose();
            poseStack.translate(x, 0, z);
            // A Y turn by θ sends the text's +Z facing to (sin θ, cos θ), so atan2(cx, cz) points
            // it at the camera.
            poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(cx, cz)));   // turn the text toward the camera
            text(poseStack, collector, "+" + pay, 0, 1.3125f + 0.02f * (float) since, 0.016f, 1.0f, col);
            poseStack.popPose();
        }
    }

    /** Centred full-bright text, shrunk to fit maxW. */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s,
                      float x, float y, float scale, float maxW, int color) {
        if (s.isEmpty()) return;
        // A floor of 1 keeps the fit division finite.
        int width = Math.max(1, font.width(s));
        // Text is only ever shrunk, never enlarged past scale. For example, 200 units of text at
        // 0.0105 would be 2.1 wide, so it is drawn at 0.9/200 = 0.0045.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(x, y, 0.0f);
        // The negative y scale turns the font's downward rows upright in world space.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Offsets centre the string horizontally on x and roughly vertically on y.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false,
                Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0,
                NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

}
