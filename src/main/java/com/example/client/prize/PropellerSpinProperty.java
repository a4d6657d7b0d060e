package com.example.client.prize;

import com.example.prize.ModPrizes;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * propeller_spin: the propeller beanie's spin phase, faster while worn and fastest while the
 * wearer falls. The phase is integrated over real time per wearer so speed changes are continuous.
 */
public final class PropellerSpinProperty {

    /**
     * Speeds in full turns per second of the phase, which runs from 0 to 1.
     */
    private static final float IDLE = 1.2F;
    private static final float WORN = 2.5F;
    private static final float FALLING = 14F;

    /**
     * Keyed weakly by wearer, so entries go away once an entity is no longer referenced. All
     * wearer-less calls share one phase.
     */
    private static final Map<Object, double[]> PHASES = new WeakHashMap<>();
    private static final Object NO_OWNER = new Object(); // key for calls without a wearer

    private PropellerSpinProperty() {
    }

    public static void register() {
        ItemProperties.register(ModPrizes.PROPELLER_BEANIE,
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "propeller_spin"),
                PropellerSpinProperty::get);
    }

    private static float get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity wearer, int seed) {
        float speed = IDLE;
        // Only counts as worn when this very stack is in the head slot. Held or dropped beanies
        // spin at idle speed.
        if (wearer != null && wearer.getItemBySlot(EquipmentSlot.HEAD) == stack) {
            // Falling counts only off the ground and out of water; in water it spins at the worn speed.
            boolean falling = !wearer.onGround() && wearer.getDeltaMovement().y < -0.05 && !wearer.isInWater();
            speed = falling ? FALLING : WORN;
        }
        // Integrate real time so the speed change is continuous, not a jump.
        long now = Util.getMillis();
        double[] p = PHASES.computeIfAbsent(wearer != null ? wearer : NO_OWNER,
                k -> new double[]{0.0, now});
        // The step is capped at 0.25 s and floored at 0, so a long gap between renders, or a clock
        // step back, cannot jump the phase. After 2 s unseen, only 0.25 s is added.
        double dt = Math.min(0.25, Math.max(0.0, (now - p[1]) / 1000.0));
        p[1] = now;
        // Wraps into [0,1). At FALLING speed, 0.1 s advances the phase by 1.4, which wraps to 0.4.
        p[0] = (p[0] + dt * speed) % 1.0;
        return (float) p[0];
    }
}
