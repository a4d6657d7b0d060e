/*
 * Each tick clears the sim's event flags, steps the sim, and maps its lane-relative position onto
 * the lane block and facing. On the server, every event maps to a sound, and the landing is
 * reported once to SkeeBallManager before the ball is discarded a few ticks later. On clients, a
 * slime particle trail appears while the ball is in the air phase.
 */
package com.example.entity;

import com.example.arcade.SkeeBallManager;
import com.example.arcade.SkeeBallSim;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A skee ball on its lane. Its path comes from a simulation seeded with the
 * synced power and aim, so clients rebuild the same run.
 */
public class SkeeBallEntity extends ThrowableItemProjectile {
    /**
     * The lane block, facing, power and aim are synced because clients rebuild the sim from these
     * four values alone.
     */
    private static final EntityDataAccessor<BlockPos> LANE =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Null on client-constructed instances until tick() builds it.
     */
    @Nullable
    private SkeeBallSim sim;
    /**
     * Guards SkeeBallManager.ballLanded so it runs only once per ball.
     */
    private boolean reported;
    /**
     * Counts server ticks while done. Discard comes when the count exceeds 2, on the third done
     * tick, two ticks after the landing report.
     */
    private int doneTicks;

    public SkeeBallEntity(EntityType<? extends SkeeBallEntity> type, Level level) {
        super(type, level);
    }

    public SkeeBallEntity(Level level, LivingEntity owner, BlockPos lane, Direction facing, float power, float aim) {
        super(ModEntities.SKEE_BALL, owner, level);
        this.setItem(new ItemStack(Items.SLIME_BALL));
        this.entityData.set(LANE, lane.immutable());
        this.entityData.set(FACING, facing.get2DDataValue());
        this.entityData.set(POWER, power);
        this.entityData.set(AIM, aim);
        // Built straight from the arguments. These are the same values just written to the synced
        // data, so the server and client sims start alike.
        this.sim = new SkeeBallSim(power, aim);
        this.setPos(worldPos(this.sim));
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LANE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        // Placeholder values, used only until the server constructor sets the real power and aim.
        builder.define(POWER, 0.5f);
        builder.define(AIM, 0f);
    }

    @Override
    protected Item getDefaultItem() { return Items.SLIME_BALL; }

    public BlockPos lane() { return this.entityData.get(LANE); }

    public Direction facing() { return Direction.from2DDataValue(this.entityData.get(FACING)); }

    /**
     * The same mapping as HoopBallEntity.toWorld, from the lane block's centre with "along" on the
     * facing and "across" on its clockwise side, but the height is lowered by 0.09.
     */
    private Vec3 worldPos(SkeeBallSim s) {
        BlockPos lane = lane();
        Direction dir = facing();
        Direction right = dir.getClockWise();
        double x = lane.getX() + 0.5 + dir.getStepX() * s.a + right.getStepX() * s.c;
        double z = lane.getZ() + 0.5 + dir.getStepZ() * s.a + right.getStepZ() * s.c;
        return new Vec3(x, lane.getY() + s.y - 0.09, z);
    }

    /**
     * Events are cleared before step() so the flags describe only this tick. Delta movement is
     * computed before setPos overwrites position().
     */
    @Override
    public void tick() {
        if (this.sim == null) {
            if (this.tickCount < 1) return;
            this.sim = new SkeeBallSim(this.entityData.get(POWER), this.entityData.get(AIM));
        }
        SkeeBallSim s = this.sim;
        s.clearEvents();
        s.step();

        Vec3 p = worldPos(s);
        this.setDeltaMovement(p.subtract(this.position()));
        this.setPos(p);

        if (this.level() instanceof ServerLevel server) {
            serverFx(server, s, p);
            // The landing is reported on the first tick the sim is done. Later done ticks only
            // count toward discard.
            if (s.done() && !this.reported) {
                this.reported = true;
                SkeeBallManager.ballLanded(this, s);
            }
            if (s.done() && ++this.doneTicks > 2) this.discard();
        } else if (s.phase == SkeeBallSim.Phase.AIR && this.tickCount % 2 == 0) {
            // client-side slime trail while airborne
            this.level().addParticle(net.minecraft.core.particles.ParticleTypes.ITEM_SLIME,
                    p.x, p.y + 0.05, p.z, 0, 0, 0);
        }
    }

    private void serverFx(ServerLevel level, SkeeBallSim s, Vec3 p) {
        // Rolling plays a step sound every third tick, with pitch rising with s.va. For example,
        // va 0.1 gives a pitch of 0.55+0.2=0.75.
        if (s.phase == SkeeBallSim.Phase.ROLL && this.tickCount % 3 == 0) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_STEP, SoundSource.BLOCKS,
                    0.35f, 0.55f + (float) s.va * 2f);
        }
        if (s.evLaunch) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        if (s.evRail) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.3f, 1.8f);
        }
        if (s.evBack) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9f, 0.6f);
        }
        // Landing plays a squish and sends 5 slime particles spread at the ball's position.
        if (s.evLand) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.BLOCKS, 0.7f, 1.0f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_SLIME,
                    p.x, p.y, p.z, 5, 0.05, 0.02, 0.05, 0.02);
        }
    }

    /**
     * Players cannot target the ball, and it is never written to chunk saves.
     */
    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean shouldBeSaved() { return false; }
}
