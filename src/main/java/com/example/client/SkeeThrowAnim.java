package com.example.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side arm pose for the skee-ball throw. Each entity gets a throw phase
 * (wind-up or release), and the arm is posed from the elapsed wall-clock time:
 * the arm pulls back over ~{@link #WIND_S} seconds and sways while held, then
 * on release swings through to the follow-through, holds, and settles back.
 */
public final class SkeeThrowAnim {
    /** Climb to max pull back over ~0.45 s; small sway once you're fully cocked. */
    private static final float WIND_BACK = 1.15F; // rad, full pull-back
    private static final float FOLLOW = -1.3F;    // rad, past forward
    private static final float WIND_S = 0.45F;
    private static final float SWING_S = 0.20F;   // windup -> follow-through
    private static final float HOLD_S = 0.20F;    // dead stop at the follow-through
    private static final float SETTLE_S = 0.40F;  // follow-through -> rest

    private record Anim(int phase, long startMs, float fromBack) { }

    /**
     * Keyed by entity id. An entry is removed when its phase is set to anything other than 1 or 2,
     * or when its pose finishes or goes stale.
     */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    private SkeeThrowAnim() {
    }

    /** Sets this entity's throw phase (1 windup / 2 release / anything else stops). */
    public static void set(int entityId, int phase) {
        long now = System.currentTimeMillis();
        Anim old = ANIMS.get(entityId);
        switch (phase) {
            case 1 -> ANIMS.put(entityId, new Anim(phase, now, 0.0F));
            case 2 -> {
                // Release from exactly where the windup arm is right now, so
                // there's no positional jump into the follow-through.
                float fromBack = (old != null && old.phase() == 1)
                        ? windAngle(now - old.startMs()) : WIND_BACK;
                ANIMS.put(entityId, new Anim(phase, now, fromBack));
            }
            default -> ANIMS.remove(entityId);
        }
    }

    public static void clear() {
        ANIMS.clear();
    }

    // ---- Animation curves -----------------------------------------------------

    private static float easeOut(float t) {
        t = Math.max(0F, Math.min(1F, t));
        // Cubic ease-out: fast start, slow finish. Input is clamped to 0..1.
        return 1F - (1F - t) * (1F - t) * (1F - t);
    }

    private static float easeInOut(float t) {
        t = Math.max(0F, Math.min(1F, t));
        // Smoothstep. Input is clamped, so values past the end stay at 1.
        return t * t * (3F - 2F * t);
    }

    /** Pull-back angle during a held wind-up. Eases up to {@link #WIND_BACK}
     *  over {@link #WIND_S}, then adds a small sine sway while held.
     *  Deterministic from elapsed time. */
    private static float windAngle(long ms) {
        float t = ms / 1000.0F;
        // The sway only begins once the pull-back is complete, at an amplitude of 0.06 rad.
        float sway = t > WIND_S
                ? 0.06F * (float) Math.sin((t - WIND_S) * 5.0F)
                : 0.0F;
        return WIND_BACK * easeInOut(t / WIND_S) + sway;
    }

    /**
     * @return {arm angle, blend weight}, or null when the animation has
     *         finished and the arm should return to its normal pose.
     */
    private static float[] pose(Anim a, long now) {
        long ms = now - a.startMs();
        if (a.phase() == 1) {
            if (ms > 22000L) return null; // stale wind-ups expire after 22 s
            // The blend weight reaches 1 over 0.15 s, so the arm eases in from its current pose
            // rather than snapping.
            return new float[]{windAngle(ms), easeInOut(ms / 1000.0F / 0.15F)};
        }
        float t = ms / 1000.0F;
        if (t < SWING_S) {
            // Whip from the wherever-it-was-released angle to the follow-through.
            return new float[]{a.fromBack() + (FOLLOW - a.fromBack()) * easeOut(t / SWING_S), 1.0F};
        }
        if (t < SWING_S + HOLD_S) {
            return new float[]{FOLLOW, 1.0F}; // dead stop
        }
        if (t < SWING_S + HOLD_S + SETTLE_S) {
            float u = easeInOut((t - SWING_S - HOLD_S) / SETTLE_S);
            // Angle and weight fall to zero together, handing the arm back to the normal pose. The
            // whole release lasts 0.8 s.
            return new float[]{FOLLOW * (1.0F - u), 1.0F - u};
        }
        return null;
    }

    /** Apply the swing to the arm/sleeve parts, overriding the normal pose. */
    public static void apply(LivingEntity entity, PlayerModel<?> model) {
        // Cheap early exit for the usual case where nobody is throwing.
        if (ANIMS.isEmpty()) {
            return;
        }
        int id = entity.getId();
        Anim a = ANIMS.get(id);
        if (a == null) {
            return;
        }
        long now = System.currentTimeMillis();
        float[] p = pose(a, now);
        if (p == null) {
            ANIMS.remove(id);
            return;
        }

        // Any arm other than LEFT counts as the right arm.
        boolean right = entity.getMainArm() != HumanoidArm.LEFT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        ModelPart other = right ? model.leftArm : model.rightArm;
        float side = right ? 1.0F : -1.0F;

        float k = p[1];
        float angle = p[0];
        arm.xRot = lerp(arm.xRot, angle, k);
        arm.yRot = lerp(arm.yRot, 0.0F, k);
        // A small outward tilt of the throwing arm.
        arm.zRot = lerp(arm.zRot, side * 0.12F, k);

        // Counterbalance with the off arm a touch.
        other.xRot = lerp(other.xRot, -angle * 0.35F, k);
        other.zRot = lerp(other.zRot, -side * 0.18F, k);

        // Sleeves are copied after posing so the outer layer follows the overridden arms.
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
