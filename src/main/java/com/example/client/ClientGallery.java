/*
 * While the server reports a round at a booth, each start of a client tick drains the attack key's
 * queued clicks and holds the key up. If any click came in, it sends one shoot message for that
 * booth, swings the main hand and puffs smoke in front of the eyes. A round message stores its
 * booth, or clears the stored one only when it ends that same booth; disconnecting clears it too.
 */
package com.example.client;

import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.network.GalleryNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client side of the Shooting Gallery: the left click that fires instead of breaking the booth,
 *  and a puff of muzzle smoke. */
public final class ClientGallery {
    /** The booth we are currently shooting. */
    private static @Nullable BlockPos active;

    private ClientGallery() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GalleryNetworking.RoundPayload.TYPE,
                (p, ctx) -> ctx.client().execute(() -> {
                    if (p.active()) active = p.pos();
                    else if (p.pos().equals(active)) active = null;
                }));
        ClientTickEvents.START_CLIENT_TICK.register(ClientGallery::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> active = null);
    }

    private static void tick(Minecraft mc) {
        BlockPos pos = active;
        // Nothing happens with a screen open, so clicks in menus are not turned into shots.
        if (pos == null || mc.player == null || mc.screen != null) return;

        boolean fired = false;
        while (mc.options.keyAttack.consumeClick()) fired = true;
        mc.options.keyAttack.setDown(false);          // no breaking the booth mid-round
        if (!fired) return;

        ClientPlayNetworking.send(new GalleryNetworking.ShootPayload(pos));
        mc.player.swing(InteractionHand.MAIN_HAND);
        if (mc.level != null) {
            Vec3 eye = mc.player.getEyePosition();
            // Smoke appears 0.7 blocks along the view and 0.15 below eye height, drifting slowly
            // upward.
            Vec3 muzzle = eye.add(mc.player.getViewVector(1f).scale(0.7)).add(0, -0.15, 0);
            mc.level.addParticle(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                    0, 0.01, 0);
        }
    }
}
