package com.example.prize;

import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.ArcadeNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A placed slinky that walks down steps in one direction, one block at a
 * time. Each step syncs its start and end points and the step's start tick
 * so the client can animate the move. When the next block is not a step
 * down (wall, flat ground or too deep a drop) it stops and returns to its
 * owner as an item, or drops where it stands.
 */
public class SlinkyEntity extends Entity {
    /** Ticks per step. */
    public static final int STEP_TICKS = 12;

    /**
     * Start point of the current step, synced so the client can interpolate between FROM and TO.
     */
    public static final EntityDataAccessor<Vector3f> FROM =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Vector3f> TO =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Game tick the current step began; -1 until the first step, so the client has no step to
     * animate.
     */
    public static final EntityDataAccessor<Long> STEP_START =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.LONG);

    private Direction dir = Direction.NORTH;
    @Nullable private UUID owner;
    /**
     * Game tick at or after which the next step is tried; not saved, so after a load it is 0 and
     * the first tick steps at once.
     */
    private long nextStep;

    public SlinkyEntity(EntityType<? extends SlinkyEntity> type, Level level) {
        super(type, level);
        // Movement is set directly by setPos each step, so collision physics would only fight it.
        this.noPhysics = true;
    }

    public static SlinkyEntity place(ServerLevel level, Vec3 at, Direction dir, @Nullable Player owner) {
        SlinkyEntity s = new SlinkyEntity(ModPrizes.SLINKY_ENTITY, level);
        s.setPos(at);
        s.dir = dir;
        s.setYRot(dir.toYRot());
        s.owner = owner == null ? null : owner.getUUID();
        // FROM and TO start equal so the client shows a standing slinky until the first step.
        Vector3f p = new Vector3f((float) at.x, (float) at.y, (float) at.z);
        s.entityData.set(FROM, p);
        s.entityData.set(TO, p);
        // The first step waits 10 ticks; later steps wait STEP_TICKS + 2.
        s.nextStep = level.getGameTime() + 10; // settle in before the first step
        return s;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
        builder.define(STEP_START, -1L);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (level.getGameTime() < nextStep) return;
        step(level);
    }

    /**
     * Top surface Y of the first colliding block in column (x, z), scanning
     * down from 0.9 above fromY to 2 blocks below it. NaN = the surface is
     * above fromY (a wall), NEGATIVE_INFINITY = nothing found.
     */
    private double surface(ServerLevel level, int x, int z, double fromY) {
        // Example: fromY 64.0 scans y = 64 down to 62, so a top surface up to 0.05 above fromY
        // still counts as level ground.
        int top = (int) Math.floor(fromY + 0.9);
        int bottom = (int) Math.floor(fromY - 2.0);
        for (int y = top; y >= bottom; y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState st = level.getBlockState(p);
            VoxelShape shape = st.getCollisionShape(level, p);
            if (shape.isEmpty()) continue;
            // Uses the shape's top, so slabs and stairs give a partial-height surface such as y +
            // 0.5.
            double t = y + shape.max(Direction.Axis.Y);
            return t > fromY + 0.05 ? Double.NaN : t; // wall face above fromY: stop
        }
        return Double.NEGATIVE_INFINITY;
    }

    private void step(ServerLevel level) {
        Vec3 cur = position();
        // Steps are taken from the block the slinky stands in, so it always lands centred on the
        // next block.
        int nx = (int) Math.floor(cur.x) + dir.getStepX();
        int nz = (int) Math.floor(cur.z) + dir.getStepZ();
        double top = surface(level, nx, nz, cur.y);
        // NEGATIVE_INFINITY makes drop infinite, which fails the 1.6 limit, so an empty column
        // also stops the walk.
        double drop = cur.y - top;
        // Only drops from 0.2 to 1.6 blocks are walked: a slab or stair step up to a full block
        // plus a bit.
        if (Double.isNaN(top) || drop < 0.2 || drop > 1.6) {
            finish(level); // wall, flat ground or too deep a drop: stop
            return;
        }
        Vec3 next = new Vec3(nx + 0.5, top, nz + 0.5);
        // FROM, TO and STEP_START are set before setPos so the client receives the start point of
        // this move, not the end.
        entityData.set(FROM, new Vector3f((float) cur.x, (float) cur.y, (float) cur.z));
        entityData.set(TO, new Vector3f((float) next.x, (float) next.y, (float) next.z));
        entityData.set(STEP_START, level.getGameTime());
        setPos(next);
        // The wait is two ticks longer than the animation so each step finishes before the next
        // begins.
        nextStep = level.getGameTime() + STEP_TICKS + 2; // tiny rest between steps
        level.playSound(null, next.x, next.y, next.z, SoundEvents.CHAIN_HIT, SoundSource.NEUTRAL,
                0.35F, 1.6F + level.getRandom().nextFloat() * 0.3F);
        // Second soft clink when the step settles.
        PrizeTicks.later(level, STEP_TICKS - 2, () -> level.playSound(null, next.x, next.y, next.z,
                SoundEvents.CHAIN_HIT, SoundSource.NEUTRAL, 0.3F, 1.9F));
    }

    private void finish(ServerLevel level) {
        // Guards against a second finish in the same tick, which would hand out a second item.
        if (!this.isAlive()) return;
        ItemStack stack = new ItemStack(ModPrizes.SLINKY);
        ServerPlayer p = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        // 1024 is 32 blocks squared; the owner must be online, in this level and within 32 blocks
        // to receive the item directly.
        if (p != null && p.level() == level && p.distanceToSqr(this) < 1024) {
            ArcadeNetworking.giveStack(p, stack);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.5F, 1.4F);
        } else {
            spawnAtLocation(stack); // owner offline/far: it drops where it stood
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.CHAIN_HIT,
                SoundSource.NEUTRAL, 0.4F, 2.0F);
        // Removing the entity after the item is handed over keeps the slinky from existing both as
        // item and entity.
        this.discard();
    }

    // -- Interaction --------------------------------------------------

    public boolean hurt(DamageSource source, float amount) {
        // Client side never handles the hit; the server decides the pick-up.
        if (!(level() instanceof ServerLevel level)) return false;
        // Only hits from players count.
        if (source.getEntity() instanceof Player) {
            // A player hit ends the walk the same way a blocked step does, so the item goes to the
            // owner if nearby, not to the hitter.
            finish(level); // punch the walker to pick it up
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Without this the entity cannot be targeted by the player's attack, so hurt would never
        // run.
        return true;
    }

    protected void readAdditionalSaveData(CompoundTag compatTag) {
        ValueInput input = new ValueInput(compatTag, this.registryAccess());
        // Default 2 is used when "dir" is absent; from2DDataValue maps it to a horizontal
        // direction.
        this.dir = Direction.from2DDataValue(input.getIntOr("dir", 2));
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // Only the position is saved, so after a load FROM and TO collapse onto it and no step is
        // shown mid-way.
        Vector3f p = new Vector3f((float) getX(), (float) getY(), (float) getZ());
        this.entityData.set(FROM, p);
        this.entityData.set(TO, p);
    }

    protected void addAdditionalSaveData(CompoundTag compatTag) {
        ValueOutput output = new ValueOutput(compatTag, this.registryAccess());
        // Stored as the 2D data value so from2DDataValue reads it back to the same direction.
        output.putInt("dir", dir.get2DDataValue());
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
    }
}
