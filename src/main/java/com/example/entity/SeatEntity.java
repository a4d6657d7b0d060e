package com.example.entity;

import com.example.block.decor.ArcadeStoolBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible rideable anchor riders sit on. It removes itself once it has no
 * rider or the block it stands in is no longer a seat.
 */
public class SeatEntity extends Entity {
    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // No collision or movement physics, so the seat stays exactly where it was placed.
        this.noPhysics = true;
    }

    public static SeatEntity create(Level level, double x, double y, double z) {
        SeatEntity seat = new SeatEntity(ModEntities.SEAT, level);
        seat.setPos(x, y, z);
        return seat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag input) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag output) {}

    @Override
    public void tick() {
        super.tick();
        // Skipping the first tick gives a rider time to mount after spawn, so the seat isn't
        // discarded empty at once.
        if (!this.level().isClientSide() && this.tickCount > 1) {
            // Either an ArcadeStoolBlock or any block implementing SeatProvider counts as a valid
            // anchor.
            boolean anchorLost =
                    !(this.level().getBlockState(this.blockPosition()).getBlock()
                            instanceof com.example.block.decor.ArcadeStoolBlock)
                    && !(this.level().getBlockState(this.blockPosition()).getBlock()
                            instanceof SeatProvider);
            if (this.getPassengers().isEmpty() || anchorLost) {
                // No rider left, or the seat block is gone: eject riders and vanish.
                this.ejectPassengers();
                this.discard();
            }
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // The seat only exists while someone sits on it.
        if (!this.level().isClientSide() && this.getPassengers().isEmpty()) {
            this.discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Riders sit at the seat's own position.
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Riders are dismounted 0.35 above the seat so they don't end up inside the block.
        return new Vec3(this.getX(), this.getY() + 0.35, this.getZ());
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean shouldBeSaved() { return false; }

    /**
     * Returning false keeps the seat from being stored with a rider who is saved.
     */
    @Override
    public boolean saveAsPassenger(CompoundTag output) { return false; }
}
