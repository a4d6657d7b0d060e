/*
 * Bubble packets are handed to the client thread, where each one replaces any bubble for the same
 * entity in a shared list. On each end-of-tick pass every bubble ages by one tick and sprinkles
 * dust on a sphere that grows in front of the entity's face. On its last tick the bubble bursts
 * outward, plays a pop sound and is removed. Bubbles whose entity is no longer loaded are dropped.
 * Disconnecting schedules a clear of the list.
 */
package com.example.client;

import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.network.GumballNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gum bubbles ({@link GumballNetworking.BubblePayload}): a bubble in the gum's colour swells in
 * front of the chewer's mouth for a second and a half, drawn as a shell of coloured dust, then pops.
 */
public final class GumBubbles {
    /**
     * Grow time in ticks, which is also the age at which the bubble pops.
     */
    private static final int GROW_TICKS = 30;

    private static final class Bubble {
        final int entityId;
        final Vector3f color;
        int age;

        Bubble(int entityId, int rgb) {
            this.entityId = entityId;
            // Unpacks 0xRRGGBB into 0..1 floats, so 0xFF8000 becomes (1.0, about 0.502, 0.0); any
            // bits above the low 24 are ignored.
            this.color = new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F);
        }
    }

    private static final List<Bubble> BUBBLES = new ArrayList<>();

    private GumBubbles() {}

    public static void register() {
        // The list is changed inside execute so it only ever changes on the client thread that
        // also runs tick.
        ClientPlayNetworking.registerGlobalReceiver(GumballNetworking.BubblePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    BUBBLES.removeIf(b -> b.entityId == p.entityId());   // one bubble per chewer
                    BUBBLES.add(new Bubble(p.entityId(), p.rgb()));
                }));
        ClientTickEvents.END_CLIENT_TICK.register(GumBubbles::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(BUBBLES::clear));
    }

    private static void tick(Minecraft mc) {
        // Skipping paused ticks freezes each bubble's age, so a bubble never pops while the game
        // is paused.
        if (mc.level == null || mc.isPaused()) return;
        BUBBLES.removeIf(b -> {
            Entity e = mc.level.getEntity(b.entityId);
            // Returning true from removeIf drops the bubble, here because its entity is not in the
            // loaded level.
            if (e == null) return true;
            b.age++;
            // The bubble sits just in front of the mouth along the look direction.
            Vec3 at = e.getEyePosition().add(e.getLookAngle().scale(0.35)).add(0, -0.12, 0);
            // The radius grows linearly and then clamps: at age 15 it is 0.06 + 0.24 * 0.5 = 0.18,
            // and from age 30 on it stays at 0.30.
            float r = 0.06F + 0.24F * Math.min(1F, b.age / (float) GROW_TICKS);
            DustParticleOptions dust = new DustParticleOptions(b.color, 0.6F);
            // Pop: a normalised Gaussian vector points in a random direction, and the same offset
            // is used as the velocity, so the ten particles start on the shell and fly outward.
            if (b.age >= GROW_TICKS) {
                for (int i = 0; i < 10; i++) {
                    Vec3 d = new Vec3(mc.level.random.nextGaussian(), mc.level.random.nextGaussian(),
                            mc.level.random.nextGaussian()).normalize().scale(r);
                    mc.level.addParticle(dust, at.x + d.x, at.y + d.y, at.z + d.z, d.x, d.y, d.z);
                }
                mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS,
                        0.8F, 1.4F, false);
                return true;
            }
            for (int i = 0; i < 3; i++) {
                // Taking pitch as asin of a uniform value in -1..1 spreads the points evenly over
                // the sphere's surface instead of bunching them at the poles.
                double yaw = mc.level.random.nextDouble() * Math.PI * 2, pitch = Math.asin(mc.level.random.nextDouble() * 2 - 1);
                mc.level.addParticle(dust, at.x + Math.cos(yaw) * Math.cos(pitch) * r, at.y + Math.sin(pitch) * r,
                        at.z + Math.sin(yaw) * Math.cos(pitch) * r, 0, 0, 0);
            }
            // A bubble that is still growing stays in the list for the next tick.
            return false;
        });
    }
}
