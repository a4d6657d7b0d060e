/*
 * Runs server-side golf-ball physics: gravity, wall and floor bounces, friction by block type,
 * windmill blocking, and sinking or lip-out over a cup. Each tick, tick() moves the ball, derives
 * the next velocity from what it hit and what lies beneath it, and then reports state changes to
 * GolfManager. Those changes are coming to rest, sinking, and being lost. The moving flag links
 * strike() to tick(), so that cameToRest fires once per shot. The owner UUID is synced entity
 * data, so clients can read it too.
 */
package com.example.golf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GolfBallEntity extends Entity {
    /**
     * Optional UUID synced to clients; it stays empty until create() sets it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(GolfBallEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Ground speed in blocks per tick below which a grounded ball is snapped to rest.
     */
    private static final double STOP = 0.004;
    private static final double SINK_SPEED = 0.32;
    /**
     * Set true by strike() or by any tick with horizontal speed at or above STOP. It is cleared
     * only when the ball rests on the ground.
     */
    private boolean moving;

    public GolfBallEntity(EntityType<? extends GolfBallEntity> type, Level level) {
        super(type, level);
    }

    public static GolfBallEntity create(Level level, UUID owner, Vec3 at) {
        GolfBallEntity ball = new GolfBallEntity(ModGolf.BALL, level);
        ball.setPos(at.x, at.y, at.z);
        ball.entityData.set(OWNER, Optional.of(owner));
        return ball;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
    }

    @Nullable
    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    public boolean resting() {
        return !moving;
    }

    /**
     * The vertical component is always zeroed and dir.y is ignored, so speed scales dir's
     * horizontal length. For example, dir (1,0,0) at speed 0.8 gives velocity (0.8,0,0).
     */
    public void strike(Vec3 dir, double speed) {
        setDeltaMovement(dir.x * speed, 0, dir.z * speed);
        moving = true;
    }

    @Override
    public float maxUpStep() {
        return 0.55f;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * The first match wins: hole, tee or green gives 0.965, sand 0.80, ice 0.99, wool or carpet
     * 0.92, and anything else 0.94. For example, 0.5 blocks per tick on sand becomes 0.4 the next
     * tick.
     */
    private double friction(BlockState below) {
        if (below.getBlock() instanceof GolfHoleBlock || below.getBlock() instanceof GolfTeeBlock
                || below.is(ModGolf.GREEN)) {
            return 0.965;
        }
        if (below.is(BlockTags.SAND)) return 0.80;
        if (below.is(BlockTags.ICE)) return 0.99;
        if (below.is(BlockTags.WOOL) || below.is(BlockTags.WOOL_CARPETS)) return 0.92;
        return 0.94;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // Once a second (every 20 ticks), a ball GolfManager no longer reports as live is removed.
        if (tickCount % 20 == 0 && !GolfManager.isLiveBall(this)) {
            discard();
            return;
        }

        Vec3 v = getDeltaMovement();
        // Gravity is 0.05 per tick while airborne, capped at a fall speed of 1.0, and vertical
        // speed is zeroed on the ground.
        double vy = onGround() ? 0 : Math.max(-1.0, v.y - 0.05);
        Vec3 want = new Vec3(v.x, vy, v.z);
        Vec3 before = position();
        move(MoverType.SELF, want);
        Vec3 moved = position().subtract(before);

        double nx = v.x;
        double nz = v.z;
        double speed = Math.sqrt(v.x * v.x + v.z * v.z);

        // An axis is reflected at 70% only when move() fell short of the requested distance on
        // that axis. This way, a wall along X leaves Z motion untouched.
        if (horizontalCollision) {
            if (Math.abs(moved.x - want.x) > 1.0E-5) nx = -v.x * 0.7;
            if (Math.abs(moved.z - want.z) > 1.0E-5) nz = -v.z * 0.7;
            if (speed > 0.06) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT,
                        SoundSource.PLAYERS, 0.5F, 1.6F);
            }
        }

        // A landing faster than 0.25 downward bounces up at 30%, so vy -0.5 gives 0.15. Slower
        // landings stop vertically.
        double ny = verticalCollision && vy < -0.25 ? -vy * 0.3 : (verticalCollision ? 0 : vy);

        // A blocked windmill pushes the ball back and bounces it along the windmill's axis.
        BlockState inside = level.getBlockState(blockPosition());
        if (inside.getBlock() instanceof GolfWindmillBlock
                && GolfWindmillBlock.blocked(level.getGameTime())) {
            Direction f = inside.getValue(GolfWindmillBlock.FACING);
            // The ball is moved back to its position before this tick's move(), so it cannot pass
            // a blocked windmill.
            setPos(before.x, before.y, before.z);
            if (f.getAxis() == Direction.Axis.X) {
                nx = -nx * 0.8;
            } else {
                nz = -nz * 0.8;
            }
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT,
                    SoundSource.PLAYERS, 0.7F, 1.0F);
        }

        // The block 0.05 below the ball's feet selects the friction and detects the cup.
        BlockPos underPos = BlockPos.containing(getX(), getY() - 0.05, getZ());
        BlockState under = level.getBlockState(underPos);
        // Air drag is a flat 0.995, and block friction applies only on the ground.
        double f = onGround() ? friction(under) : 0.995;
        nx *= f;
        nz *= f;
        double hs = Math.sqrt(nx * nx + nz * nz);

        // Hole: sink when near the cup's centre and slow enough; a fast ball over the cup is deflected.
        if (under.getBlock() instanceof GolfHoleBlock
                && level.getBlockEntity(underPos) instanceof GolfMarkerBlockEntity hole
                && GolfManager.currentHole(this) == hole.number()) {
            double dx = getX() - (underPos.getX() + 0.5);
            double dz = getZ() - (underPos.getZ() + 0.5);
            double d = Math.sqrt(dx * dx + dz * dz);
            // Sinking needs the ball within 0.20 of the cup centre and below 0.32 speed. A fast
            // ball within 0.12 lips out instead, while one between 0.12 and 0.20 rolls over
            // unchanged.
            if (d < 0.20 && hs < SINK_SPEED) {
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.PLAYERS, 1.0F, 1.6F);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP,
                        SoundSource.PLAYERS, 0.8F, 0.8F);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, underPos.getX() + 0.5,
                        underPos.getY() + 1.1, underPos.getZ() + 0.5, 12, 0.2, 0.1, 0.2, 0);
                GolfManager.sunk(this);
                discard();
                return;
            } else if (d < 0.12 && hs >= SINK_SPEED) {
                // The velocity is rotated by a random angle of up to ±0.45 radians and cut to 80%.
                double turn = (random.nextDouble() - 0.5) * 0.9;
                double c = Math.cos(turn);
                double s = Math.sin(turn);
                double rx = nx * c - nz * s;
                nz = (nx * s + nz * c) * 0.8;
                nx = rx * 0.8;
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_HIT,
                        SoundSource.PLAYERS, 0.6F, 1.8F);
            }
        }

        // Rest is declared only on the ground. An airborne ball under STOP keeps its velocity and
        // its moving state.
        if (onGround() && hs < STOP) {
            nx = 0;
            nz = 0;
            // The moving guard makes cameToRest fire once per transition rather than every tick
            // while the ball sits still.
            if (moving) {
                moving = false;
                GolfManager.cameToRest(this);
            }
        } else if (hs >= STOP) {
            moving = true;
            // A puff of cloud particle trails the ball every third tick while it moves faster than
            // 0.05.
            if (tickCount % 3 == 0 && hs > 0.05) {
                level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.02, getZ(), 1, 0, 0, 0, 0);
            }
        }
        setDeltaMovement(nx, ny, nz);
        // The velocity change is flagged so it is sent to clients.
        hasImpulse = true;

        // This runs after the new velocity is stored. Water, lava, or GolfManager's fellOff check
        // triggers lost().
        if (isInWater() || isInLava() || under.is(Blocks.LAVA)
                || GolfManager.fellOff(this)) {
            GolfManager.lost(this);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Balls are never written to disk, which matches the empty save and load hooks.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
