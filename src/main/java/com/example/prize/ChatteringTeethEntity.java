package com.example.prize;

import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Chattering teeth placed on the floor. Right-click to wind them up; the
 * clockwork runs for thirty seconds, hopping and chattering in a roughly
 * constant direction with a little jitter, eating grass and flowers on the
 * way, then tips over. Left-click to drop them as the item again.
 */
public class ChatteringTeethEntity extends Entity {
    /**
     * Counted down once per server tick, so 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int WIND_TICKS = 600; // 30 seconds of chatter

    /**
     * Synced so the client can read chattering() and tipped().
     */
    public static final EntityDataAccessor<Integer> WIND = SynchedEntityData.defineId(ChatteringTeethEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> TIPPED = SynchedEntityData.defineId(ChatteringTeethEntity.class, EntityDataSerializers.BOOLEAN);

    public ChatteringTeethEntity(EntityType<? extends ChatteringTeethEntity> type, Level level) { super(type, level); }

    /** Start the clockwork and stand the teeth back up. */
    public void windUp() {
        entityData.set(WIND, WIND_TICKS);
        entityData.set(TIPPED, false);
    }

    public boolean chattering() { return entityData.get(WIND) > 0; }
    public boolean tipped() { return entityData.get(TIPPED); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WIND, 0);
        builder.define(TIPPED, false);
    }

    @Override
    public void tick() {
        super.tick();
        // Simple gravity + ground friction - plus the mechanism's own hop if wound
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);
        if (onGround()) v = v.multiply(0.55, 1, 0.55); // ground friction
        move(MoverType.SELF, v);
        // Stored velocity decays by 2% per tick after moving.
        setDeltaMovement(v.scale(0.98));

        if (!(level() instanceof ServerLevel level)) return;
        int wind = entityData.get(WIND);
        // An unwound or finished set of teeth only falls and slides.
        if (wind <= 0) return;
        wind--;
        entityData.set(WIND, wind);
        // Clicks on every third tick, with a random pitch between 1.7 and 2.0.
        if (wind % 3 == 0) level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.NEUTRAL, 0.35f, 1.7f + level.getRandom().nextFloat() * 0.3f);
        // Hops only from the ground, every 8 ticks, about 75 hops over a full wind.
        if (onGround() && wind % 8 == 0) {
            // Hop in the current heading with a little jitter - chatter
            float yaw = getYRot() + (level.getRandom().nextFloat() - 0.5f) * 90f;
            setYRot(yaw);
            double rad = Math.toRadians(yaw);
            // This replaces the velocity rather than adding to it, so each hop starts fresh at
            // 0.12 horizontal and 0.22 upward.
            setDeltaMovement(-Math.sin(rad) * 0.12, 0.22, Math.cos(rad) * 0.12);
        }
        // It has a mouth: it eats the flowers (and grass) it rolls over
        BlockPos at = blockPosition();
        BlockState st = level.getBlockState(at);
        // Grass and fern are always eaten; a small flower only with a 1 in 4 chance each tick.
        if (st.is(Blocks.SHORT_GRASS) || st.is(Blocks.FERN)
                || (st.is(BlockTags.SMALL_FLOWERS) && level.getRandom().nextInt(4) == 0)) {
            // Passing false means no drops, so eaten blocks leave nothing behind.
            level.destroyBlock(at, false);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.5f, 1.6f);
        }
        // Reached only on the tick wind goes from 1 to 0; later ticks return early above.
        if (wind == 0) {
            entityData.set(TIPPED, true); // clockwork done - lies still where it stopped
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL, 0.5f, 1.4f);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client reports success without winding; only the server changes the synced state.
        if (!(level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        windUp();
        // Three clicks at 0, 3 and 6 ticks with pitch 0.6, 0.7 and 0.8. n is a final copy of i for
        // the lambda.
        for (int i = 0; i < 3; i++) {
            int n = i;
            PrizeTicks.later(level, 3 * i, () -> level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.NEUTRAL, 0.5f, 0.6f + n * 0.1f));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level)) return false;
        // Only player damage removes it, and the isAlive check keeps it from dropping twice. Other
        // damage is ignored and returns false.
        if (source.getEntity() instanceof Player && isAlive()) {
            // Hit by a player: drops as the item
            spawnAtLocation(new ItemStack(ModPrizes.CHATTERING_TEETH));
            discard();
            return true;
        }
        return false;
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean canBeCollidedWith() { return false; } // nothing is blocked by it

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ValueInput in = new ValueInput(tag, registryAccess());
        // Missing keys load as unwound and standing.
        entityData.set(WIND, in.getIntOr("wind", 0));
        entityData.set(TIPPED, in.getBooleanOr("tipped", false));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ValueOutput out = new ValueOutput(tag, registryAccess());
        out.putInt("wind", entityData.get(WIND));
        out.putBoolean("tipped", entityData.get(TIPPED));
    }
}
