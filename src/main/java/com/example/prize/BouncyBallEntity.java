package com.example.prize;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown bouncy rubber ball (ThrowableItemProjectile owns gravity, hit
 * dispatch and owner bookkeeping; we add the boing). It ricochets with
 * gradually rising pitches and, once slow enough, turns back into the
 * actual item on the floor.
 */
public class BouncyBallEntity extends ThrowableItemProjectile {
    /**
     * Counts every block or entity hit; it drives the rising pitch and forces a settle after more
     * than 40 hits.
     */
    private int bounces;

    public BouncyBallEntity(EntityType<? extends BouncyBallEntity> type, Level level) { super(type, level); }

    public BouncyBallEntity(Level level, LivingEntity owner, ItemStack item) {
        super(ModPrizes.BOUNCY_BALL_ENTITY, owner, level);
        setItem(item);
    }

    @Override protected Item getDefaultItem() { return ModPrizes.BOUNCY_BALL; }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Long-lived ball: turn it back into the item so it can't fly around
        // forever (the bounce path does the same once it slows down)
        if (isAlive() && tickCount > 20 * 20) settle(level);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Direction face = hit.getDirection();
        Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        Vec3 v = getDeltaMovement();
        double into = v.dot(n);
        // Reflects only when moving into the face. For v=(0.3,-0.5,0) on a floor (n=(0,1,0)),
        // into=-0.5 gives (0.3,0.5,0), then 0.82 gives (0.246,0.41,0).
        if (into < 0) v = v.subtract(n.scale(2 * into)).scale(0.82); // mirror-reflect, eat a little energy
        setDeltaMovement(v);
        // Step out of the surface so the ball doesn't rest inside the block
        setPos(hit.getLocation().add(n.scale(0.13)));
        bounce(v);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Entities are not reflected off a face: the ball reverses and keeps 60% speed.
        Vec3 v = getDeltaMovement().scale(-0.6);
        setDeltaMovement(v);
        bounce(v);
    }

    private void bounce(Vec3 v) {
        // Counted on both sides before the server check, but only the server plays sound and
        // settles.
        bounces++;
        if (!(level() instanceof ServerLevel level)) return;
        // Each bounce a touch higher
        float pitch = Math.min(2.0f, 0.9f + bounces * 0.07f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 0.6f, pitch);
        if (v.length() < 0.12 || bounces > 40) settle(level);
    }

    private void settle(ServerLevel level) {
        // Both tick and bounce can call this; the isAlive guard keeps a second call from dropping
        // a second item.
        if (!isAlive()) return; // already settled
        ItemEntity ball = new ItemEntity(level, getX(), getY(), getZ(), getItem().copyWithCount(1));
        // Horizontal drift is kept at 30%; vertical motion is dropped so the item does not keep
        // bouncing.
        ball.setDeltaMovement(getDeltaMovement().multiply(0.3, 0, 0.3));
        ball.setPickUpDelay(10);
        level.addFreshEntity(ball);
        if (getOwner() instanceof ServerPlayer owner) {
            PrizeTicks.fetch(level, ball, owner);
        }
        discard();
    }
}
