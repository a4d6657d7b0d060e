// Stand-in for Minecraft's FishingHook (host, not rebuilt): a bobber cast along the caster's look that falls and comes to rest where it lands (no fishing loot).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player player, Level level) {
        this(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        player.fishing = this;
        setDeltaMovement(player.getLookAngle().scale(0.6));
    }

    /** Flies with gravity and drag, stopped by blocks; at rest once it lands. The hook goes with its caster. */
    @Override
    public void tick() {
        super.tick();
        Player owner = getPlayerOwner();
        // Unlike Minecraft, the hook is not removed when the owner stops holding a fishing rod or
        // moves more than 32 blocks away.
        if (!level().isClientSide() && (owner == null || owner.isRemoved() || owner.fishing != this)) {
            discard();
            return;
        }
        if (onGround()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        setDeltaMovement(getDeltaMovement().scale(0.92).add(0.0, -0.03, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        if (onGround()) {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Nullable
    public Player getPlayerOwner() {
        return getOwner() instanceof Player p ? p : null;
    }

    @Override
    public void remove(RemovalReason reason) {
        Player owner = getPlayerOwner();
        if (owner != null && owner.fishing == this) {
            owner.fishing = null;
        }
        super.remove(reason);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
