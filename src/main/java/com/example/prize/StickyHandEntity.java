package com.example.prize;

import com.example.arcade.ArcadeProgress;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A sticky hand flung by a player. It flies straight, sticks to the first
 * item, living entity or block it hits, hangs for a moment, then reels back
 * to the owner and delivers any items it grabbed. Living targets get a small
 * shove. It is removed, dropping its haul, if the owner is gone or it gets
 * too old.
 */
public class StickyHandEntity extends Entity {
    /** Synced owner entity id. */
    public static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.INT);
    /** Phase id (FLY / STUCK / REEL). */
    public static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.INT);
    /** Item stuck in the sticky pad, for the renderer. */
    public static final EntityDataAccessor<ItemStack> HELD =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Flying straight along its velocity, checking for items, living entities and blocks each
     * tick.
     */
    public static final int FLY = 0;
    /** Stuck to something and hanging for STICK_TICKS before reeling. */
    public static final int STUCK = 1;
    /**
     * Moving back to the owner's hand; it delivers and is removed on arrival.
     */
    public static final int REEL = 2;

    private static final double SPEED = 1.25;   // blocks/tick flight speed
    private static final double RANGE = 14.0;   // flight cap before it reels back
    private static final double GRAB_RADIUS = 0.7;
    private static final int MAX_HAUL = 4;      // items stuck at once
    private static final int STICK_TICKS = 5;   // how long it hangs before reeling

    /** Hard lifetime so a lost hand can't live forever. */
    private static final int MAX_AGE = 160;

    /**
     * Copies of grabbed stacks; kept only in memory, not in save data.
     */
    private final List<ItemStack> haul = new ArrayList<>();
    private Vec3 origin = Vec3.ZERO;
    private Vec3 velocity = Vec3.ZERO;
    /** Ticks spent in the current phase. */
    private int phaseTicks;

    public StickyHandEntity(EntityType<? extends StickyHandEntity> type, Level level) {
        super(type, level);
        // Each tick moves by setPos after a manual clip and sweep, so collision physics would only
        // get in the way.
        this.noPhysics = true; // we steer it; flight never needs collision
    }

    /** Launches from the owner's hand along their look direction at SPEED. */
    public static StickyHandEntity fling(Level level, Player owner) {
        StickyHandEntity hand = new StickyHandEntity(ModPrizes.STICKY_HAND_ENTITY, level);
        Vec3 look = owner.getLookAngle();
        Vec3 start = handPos(owner, 1.0F).add(look.scale(0.4));
        hand.setPos(start);
        hand.origin = start;
        hand.velocity = look.scale(SPEED);
        hand.setYRot(owner.getYRot());
        hand.setXRot(owner.getXRot());
        hand.entityData.set(OWNER, owner.getId());
        return hand;
    }

    /** Point beside the owner's hand, used for the launch and the reel target. */
    public static Vec3 handPos(Entity owner, float partialTick) {
        // The right-hand offset is taken from the view yaw: at yaw 0 it points to -x.
        float yaw = (float) Math.toRadians(owner.getViewYRot(partialTick));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return owner.getEyePosition(partialTick).add(0, -0.45, 0).add(right.scale(0.35));
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    @Nullable
    public Entity owner() {
        // Resolved by entity id each call, so it is null once the owner leaves the level or
        // unloads.
        return level().getEntity(entityData.get(OWNER));
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(PHASE, FLY);
        builder.define(HELD, ItemStack.EMPTY);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        Entity e = owner();
        // An owner who is missing, dead, in another level, or a hand older than MAX_AGE ticks ends
        // it with the haul dropped where it is.
        if (!(e instanceof Player owner) || !owner.isAlive() || owner.level() != level
                || tickCount > MAX_AGE) {
            dropHaul(level);
            discard();
            return;
        }
        phaseTicks++;
        switch (phase()) {
            case FLY -> fly(level, owner);
            case STUCK -> {
                if (phaseTicks >= STICK_TICKS) {
                    setPhase(REEL);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                            SoundSource.PLAYERS, 0.7F, 1.6F);
                }
            }
            // REEL and any unknown phase value both reel.
            default -> reel(level, owner);
        }
    }

    private void fly(ServerLevel level, Player owner) {
        Vec3 from = position();
        Vec3 to = from.add(velocity);
        // The block clip comes first so the entity sweep stops at the wall and cannot grab through
        // it.
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        // The sweep box is widened by GRAB_RADIUS so entities near the path are found; the exact
        // distance test follows.
        AABB sweep = new AABB(from, end).inflate(GRAB_RADIUS);
        // Items first. The one nearest along the path wins, so a pile doesn't
        // depend on list order.
        ItemEntity first = null;
        double firstT = Double.MAX_VALUE;
        for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, sweep,
                e1 -> e1.isAlive() && !e1.getItem().isEmpty())) {
            // Aims 0.15 above the item's feet, roughly its visual centre.
            Vec3 c = it.position().add(0, 0.15, 0);
            double t = segmentT(from, end, c);
            if (c.distanceTo(from.lerp(end, t)) < GRAB_RADIUS && t < firstT) {
                firstT = t;
                first = it;
            }
        }
        if (first != null) {
            setPos(first.position().add(0, 0.15, 0));
            grabAround(level, first);
            thwap(level, STUCK);
            return;
        }
        // Then living things in the path: stick to them if we ram in.
        for (Entity target : level.getEntities(this, sweep,
                e -> e instanceof LivingEntity && e != owner && e.isAlive())) {
            Vec3 c = target.getBoundingBox().getCenter();
            // The hit radius scales with the target's width plus a 0.4 margin, so wide mobs are
            // easier to hit.
            if (c.distanceTo(from.lerp(end, segmentT(from, end, c))) < target.getBbWidth() * 0.5 + 0.4) {
                setPos(from.lerp(end, segmentT(from, end, c)));
                Vec3 shove = velocity.normalize().scale(0.3);
                target.push(shove.x, 0.12, shove.z);
                // push alone changes only server velocity; marking it sends the knockback to
                // clients.
                target.hurtMarked = true; // sync the shove to clients
                thwap(level, STUCK);
                return;
            }
        }
        if (block.getType() != HitResult.Type.MISS) {
            // Stops 0.08 back along the flight so the hand is not drawn inside the block face.
            setPos(end.subtract(velocity.normalize().scale(0.08))); // stop just short of the wall
            thwap(level, STUCK);
            return;
        }
        setPos(to);
        // Past its range it reels back empty.
        if (to.distanceTo(origin) > RANGE) {
            setPhase(REEL);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                    SoundSource.PLAYERS, 0.6F, 1.8F);
        }
    }

    private void reel(ServerLevel level, Player owner) {
        Vec3 target = handPos(owner, 1.0F);
        Vec3 d = target.subtract(position());
        // Pull speeds up the longer it reels, capped at 1.9 blocks/tick.
        double speed = Math.min(1.9, 0.45 + phaseTicks * 0.12);
        // The 0.4 margin plus this tick's speed means the hand arrives rather than overshooting
        // and bouncing back.
        if (d.length() <= speed + 0.4) {
            deliver(level, owner);
        } else {
            setPos(position().add(d.normalize().scale(speed)));
        }
    }

    /**
     * Takes the hit item and other items close to it, up to MAX_HAUL stacks,
     * with the hit item first.
     */
    private void grabAround(ServerLevel level, ItemEntity first) {
        List<ItemEntity> near = level.getEntitiesOfClass(ItemEntity.class,
                first.getBoundingBox().inflate(0.8), e -> e.isAlive() && !e.getItem().isEmpty());
        // Moved to the front so the hit item is always taken even if the haul fills up.
        near.remove(first);
        near.add(0, first);
        for (ItemEntity it : near) {
            if (haul.size() >= MAX_HAUL) break;
            // Copies are kept, and the source entities discarded, so no item exists twice.
            haul.add(it.getItem().copy());
            it.discard();
        }
        // haul is never empty here since first is always added; the renderer shows one of its
        // item.
        entityData.set(HELD, haul.get(0).copyWithCount(1));
    }

    private void thwap(ServerLevel level, int phase) {
        setPhase(phase);
        // Solid hit: a wet slap and a sticky slide.
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.PLAYERS, 1.0F, 1.3F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.HONEY_BLOCK_SLIDE,
                SoundSource.PLAYERS, 0.6F, 1.6F);
        level.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY(), getZ(), 6, 0.1, 0.1, 0.1, 0.05);
    }

    private void deliver(ServerLevel level, Player owner) {
        for (ItemStack stack : haul) {
            // Whatever the inventory cannot take is dropped at the owner.
            if (!owner.getInventory().add(stack)) owner.drop(stack, false);
        }
        if (!haul.isEmpty()) {
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4F, 1.3F);
            if (owner instanceof ServerPlayer sp) {
                // The award only comes when something was reeled in.
                ArcadeProgress.award(sp, "thwap", "reeled");
            }
        }
        haul.clear();
        level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.6F, 1.8F);
        // Hand is back: clear the item's cooldown.
        owner.getCooldowns().removeCooldown(ModPrizes.STICKY_HAND);
        // Removed after the haul is given so the items are not dropped again by tick.
        discard();
    }

    private void dropHaul(ServerLevel level) {
        for (ItemStack stack : haul) {
            level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), stack));
        }
        haul.clear();
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
        phaseTicks = 0;
    }

    /** 0..1 parametric closest point on segment (a,b) to c. */
    private static double segmentT(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 d = b.subtract(a);
        double len2 = d.lengthSqr();
        // A near-zero segment gives 0, which avoids dividing by zero when from and end coincide.
        if (len2 < 1.0E-6) return 0;
        return Math.max(0, Math.min(1, c.subtract(a).dot(d) / len2));
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered out to 64 blocks.
        return distance < 64.0 * 64.0;
    }

    public boolean hurt(DamageSource source, float amount) {
        if (level() instanceof ServerLevel level) return false;
        return false;
    }

    protected void readAdditionalSaveData(CompoundTag compatTag) {
        new ValueInput(compatTag, this.registryAccess());
    }

    protected void addAdditionalSaveData(CompoundTag compatTag) {
        new ValueOutput(compatTag, this.registryAccess());
    }
}
