/*
 * A basketball whose flight is replayed from a HoopSim rather than left to vanilla projectile
 * physics. The start position, velocity, phase, machine block and facing are synced, so the server
 * and each client build the same sim from them. Each tick the sim steps, its machine-relative
 * coordinates are mapped to world space, and the entity is moved there. Only the server plays
 * impact sounds, reports the outcome to HoopManager at most once and discards the ball after the
 * sim finishes. Clients draw a flame trail while the fire flag is set.
 */
package com.example.entity;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.arcade.HoopSim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class HoopBallEntity extends ThrowableItemProjectile {
    private static final EntityDataAccessor<BlockPos> MACHINE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> P0 =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> V0 =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> PHASE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> FIRE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Null on instances made by the type-and-level constructor until tick() builds it from the
     * synced values.
     */
    @Nullable
    private HoopSim sim;
    /**
     * Set by the first outcome report, so HoopManager hears either a score or a miss for this
     * ball, never both.
     */
    private boolean resolved;
    /**
     * Counts server ticks after the sim reports done. Discard happens once it passes 1, which is
     * the second done tick.
     */
    private int doneTicks;

    /**
     * These are plain fields outside the synced data, so clients only see their initial values.
     */
    public long sessionId;
    public int multiplier = 1;
    public int thrownTicksLeft;

    public HoopBallEntity(EntityType<? extends HoopBallEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Every seed is written to the synced data before newSim() runs, because newSim() reads them
     * back from there. Gravity is off because the sim alone drives the height.
     */
    public HoopBallEntity(Level level, LivingEntity owner, BlockPos machine, Direction facing,
                          Vector3f p0, Vector3f v0, long phase, boolean fire) {
        super(ModEntities.HOOP_BALL, owner, level);
        setItem(new ItemStack(ModItems.ARCADE_BASKETBALL));
        // An immutable copy, so a mutable BlockPos held by the caller cannot shift the machine
        // later.
        entityData.set(MACHINE, machine.immutable());
        entityData.set(FACING, facing.get2DDataValue());
        entityData.set(P0, p0);
        entityData.set(V0, v0);
        entityData.set(PHASE, phase);
        entityData.set(FIRE, fire);
        sim = newSim();
        setPos(worldPos(sim));
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults apply only until the server constructor overwrites them with the real
        // launch values.
        builder.define(MACHINE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        builder.define(P0, new Vector3f());
        builder.define(V0, new Vector3f());
        builder.define(PHASE, -2305843009213693952L);
        builder.define(FIRE, false);
    }

    @Override
    protected net.minecraft.world.item.Item getDefaultItem() {
        return ModItems.ARCADE_BASKETBALL;
    }

    public BlockPos machine() { return entityData.get(MACHINE); }
    public Direction facing() { return Direction.from2DDataValue(entityData.get(FACING)); }

    private HoopSim newSim() {
        Vector3fc p = entityData.get(P0);
        Vector3fc v = entityData.get(V0);
        return new HoopSim(p.x(), p.y(), p.z(), v.x(), v.y(), v.z(), entityData.get(PHASE));
    }

    /**
     * Origin is the machine block's horizontal centre; "along" follows dir and "across" follows
     * dir's clockwise neighbour. Example: machine (10,64,20) facing NORTH (step z -1, right EAST
     * +x), along 2, y 1.5, across 0.5 gives x 10.5+0.5=11.0, z 20.5-2=18.5, y 65.5.
     */
    public static net.minecraft.world.phys.Vec3 toWorld(
            net.minecraft.core.BlockPos machine, net.minecraft.core.Direction dir,
            double along, double y, double across) {
        net.minecraft.core.Direction right = dir.getClockWise();
        double x = machine.getX() + 0.5 + dir.getStepX() * along + right.getStepX() * across;
        double z = machine.getZ() + 0.5 + dir.getStepZ() * along + right.getStepZ() * across;
        return new net.minecraft.world.phys.Vec3(x, machine.getY() + y, z);
    }

    /**
     * Lowers the sim height by 0.12 blocks before mapping it to world space.
     */
    private net.minecraft.world.phys.Vec3 worldPos(HoopSim s) {
        return toWorld(machine(), facing(), s.a, s.y - 0.12, s.c);
    }

    /**
     * Order matters: the sim is stepped, then delta movement is taken from the old position()
     * before setPos replaces it.
     */
    @Override
    public void tick() {
        // The entity's first tick (tickCount 0) is skipped, and the sim is then seeded from the
        // synced values.
        if (sim == null) {
            if (tickCount < 1) return;
            sim = newSim();
        }
        HoopSim s = sim;
        s.step();
        Vec3 p = worldPos(s);
        setDeltaMovement(p.subtract(position()));
        setPos(p);

        if (level() instanceof ServerLevel server) {
            serverFx(server, s, p);
            // The score check runs first. If one tick carries both a score and a done event, only
            // ballScored fires, because resolved is then already true.
            if (s.evScore && !resolved) {
                resolved = true;
                HoopManager.ballScored(this, s);
            }
            // Touching the floor for the first time, or finishing without a score, counts as a
            // miss.
            if ((s.evFirstFloor || s.done) && !resolved) {
                resolved = true;
                HoopManager.ballMissed(this);
            }
            // Because of short-circuiting, doneTicks only counts up once the sim is done.
            if (s.done && ++doneTicks > 1) {
                if (s.returned) {
                    server.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.1, p.z,
                            3, 0.05, 0.05, 0.05, 0.01);
                    server.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT,
                            SoundSource.BLOCKS, 0.4f, 0.6f);
                }
                discard();
            }
        } else if (entityData.get(FIRE) && !s.done) {
            level().addParticle(ParticleTypes.FLAME, p.x, p.y + 0.12, p.z, 0, 0.01, 0);
            if (tickCount % 2 == 0) {
                level().addParticle(ParticleTypes.SMOKE, p.x, p.y + 0.12, p.z, 0, 0.01, 0);
            }
        }
    }

    /**
     * Each event flag set on this tick plays its own sound, so several can sound together. A rim
     * hit plays two, with the chain pitch randomised between 1.4 and 1.7.
     */
    private void serverFx(ServerLevel level, HoopSim s, Vec3 p) {
        if (s.evRim) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS,
                    0.9f, 1.4f + random.nextFloat() * 0.3f);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.12f, 2.0f);
        }
        if (s.evBoard) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.9f, 0.7f);
        }
        if (s.evNet) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        if (s.evFloor) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 0.5f);
        }
    }

    /**
     * Players cannot target the ball, and it is never written to chunk saves, so it does not
     * survive an unload.
     */
    @Override
    public boolean isPickable() { return false; }
    @Override
    public boolean shouldBeSaved() { return false; }
}
