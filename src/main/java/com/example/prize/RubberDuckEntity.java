/*
 * Simulates a floating toy duck: each tick it applies its own buoyancy, gravity and friction and
 * moves, then on the server it squeaks when a player comes within 1.4 blocks and quacks when a
 * boat moves nearby, each behind its own tick cooldown. Right-clicking squeaks and shows a heart,
 * and a hit from a player turns it back into its item.
 */
package com.example.prize;

import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The rubber ducky: squeaks when a player is close, quacks when a moving boat
 * passes nearby. Pushable but not collidable.
 *
 * Float/drift physics are hand-rolled: it floats in water, slides on ground,
 * falls otherwise.
 */
public class RubberDuckEntity extends Entity {

    /**
     * Ticks left before the next proximity squeak; quackCooldown does the same for boats, and both
     * count down only on the server.
     */
    private int squeakCooldown;
    private int quackCooldown;

    public RubberDuckEntity(EntityType<? extends RubberDuckEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        double submerged = getFluidHeight(FluidTags.WATER);
        if (submerged > 0) {
            // bob: buoyant, damped, gently skating on the surface
            motion = new Vec3(motion.x * 0.92, motion.y * 0.6 + (submerged - 0.12) * 0.08, motion.z * 0.92);
        } else {
            // Out of water it gains 0.04 blocks per tick of downward speed, and on the ground its
            // horizontal speed is cut to 60% each tick.
            motion = motion.add(0, -0.04, 0);
            if (onGround()) motion = motion.multiply(0.6, 1, 0.6);
        }
        move(MoverType.SELF, motion);
        // Scaling by 0.98 after the move is an extra drag applied in water, in air and on the
        // ground.
        setDeltaMovement(motion.scale(0.98));
        // Physics run on both sides; sounds and cooldowns only on the server.
        if (!(level() instanceof ServerLevel sl)) return;

        // squeak: player close + cooldown
        if (squeakCooldown > 0) squeakCooldown--;
        else if (sl.getNearestPlayer(this, 1.4) != null) squeak(sl);

        // quack: a moving boat nearby
        if (quackCooldown > 0) { quackCooldown--; return; }
        // This scan runs only when the quack cooldown is zero, since the early return above skips
        // it otherwise.
        for (Boat b : sl.getEntitiesOfClass(Boat.class, getBoundingBox().inflate(4))) {
            // 0.003 squared is about 0.055 blocks per tick horizontally, so a stopped or slowly
            // drifting boat does not count.
            if (b.getDeltaMovement().horizontalDistanceSqr() > 0.003) {
                sl.playSound(null, getX(), getY(), getZ(),
                        SoundEvents.CHICKEN_AMBIENT, SoundSource.NEUTRAL, 1f, 0.55f);
                // Counting down one per tick from 60 puts quacks at least 61 ticks apart, and
                // break keeps several moving boats from quacking in the same tick.
                quackCooldown = 60;
                break;
            }
        }
    }

    private void squeak(ServerLevel sl) {
        sl.playSound(null, getX(), getY(), getZ(),
                SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 0.8f,
                1.8f + sl.getRandom().nextFloat() * 0.2f);
        // With the countdown in tick, proximity squeaks come at most every 31 ticks; interact
        // calls this directly, so clicking ignores the cooldown but restarts it.
        squeakCooldown = 30;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level() instanceof ServerLevel sl) {
            squeak(sl);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, getX(), getY() + 0.5, getZ(), 1, 0.1, 0.05, 0.1, 0);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // On the client it reports no damage; only the server decides.
        if (!(level() instanceof ServerLevel)) return false;
        // one hit from a player turns it back into an item
        if (source.getEntity() instanceof Player && isAlive()) {
            // The isAlive check keeps a second player hit landing after discard from dropping
            // another duck.
            spawnAtLocation(new ItemStack(ModPrizes.RUBBER_DUCK));
            discard();
            return true;
        }
        // Damage not caused by a player, such as fire or falling, is ignored and leaves the duck
        // in place.
        return false;
    }

    /**
     * Being pickable lets a player's crosshair target it for interact and hurt, while not being
     * collidable lets entities pass through instead of standing on it.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return true; }
    @Override public boolean canBeCollidedWith() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        new ValueInput(tag, registryAccess());
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        new ValueOutput(tag, registryAccess());
    }
}
