/*
 * Defines a tamable, ball-capable hamster mob whose look, wins and in-ball flag live in synced
 * entity data, so clients see them and they round-trip through the save tags "Look", "Wins" and
 * "Ball". Taking damage is limited to damage that bypasses invulnerability. Interaction first runs
 * every registered hook in order, then handles treats, sitting and shift pickup for the owner.
 * Breeding is allowed only between two distinct hamsters that are both in love and not sitting,
 * and the offspring comes from the breeding hook. HamsterItem and the cage rebuild the hamster
 * from the same three values.
 */
package com.example.hamster;

import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class HamsterEntity extends TamableAnimal {

    public static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(HamsterEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> WINS =
            SynchedEntityData.defineId(HamsterEntity.class, EntityDataSerializers.INT);
    /** Whether the hamster is running in its ball. */
    public static final EntityDataAccessor<Boolean> IN_BALL =
            SynchedEntityData.defineId(HamsterEntity.class, EntityDataSerializers.BOOLEAN);

    public HamsterEntity(EntityType<? extends HamsterEntity> type, Level level) {
        super(type, level);
    }

    public boolean inBall() {
        return this.entityData.get(IN_BALL);
    }

    public void setInBall(boolean ball) {
        this.entityData.set(IN_BALL, ball);
    }

    @Override
    public float getSpeed() {
        // Running in the ball multiplies the normal speed by 1.5, so a base of 0.3 becomes 0.45.
        return inBall() ? super.getSpeed() * 1.5F : super.getSpeed();
    }

    /** Takes the hamster out of its ball and gives the player the ball item from the hook, if any. */
    public void returnBall(Player player) {
        // Does nothing, and gives no ball item, when the hamster is not in a ball.
        if (!inBall()) {
            return;
        }
        setInBall(false);
        // The hook's default supplier returns an empty stack, and an empty stack is not given to
        // the player.
        ItemStack stack = HamsterHooks.ballItem.get();
        if (!stack.isEmpty()) {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        // Following the owner and wandering share priority 3.
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.25, 5.0f, 2.0f));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
        builder.define(WINS, 0);
        builder.define(IN_BALL, false);
    }

    public int wins() {
        return this.entityData.get(WINS);
    }

    public void setWins(int wins) {
        // Negative counts are clamped, so setWins(-3) stores 0.
        this.entityData.set(WINS, Math.max(0, wins));
    }

    public static boolean isTreat(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.PUMPKIN_SEEDS)
                || stack.is(Items.MELON_SEEDS) || stack.is(Items.SUNFLOWER);
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RABBIT_AMBIENT;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RABBIT_HURT;
    }

    @Override
    public float getVoicePitch() {
        // nextFloat is in [0, 1), so the pitch falls in [1.75, 2.0).
        return 1.75F + this.random.nextFloat() * 0.25F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 260;
    }

    public HamsterLook look() {
        return HamsterLook.unpack(this.entityData.get(LOOK));
    }

    public void setLook(HamsterLook look) {
        this.entityData.set(LOOK, look.pack());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The output wraps the same tag that super writes into, so the three extra keys sit beside
        // the base entity data.
        ValueOutput out = new ValueOutput(tag, this.registryAccess());
        super.addAdditionalSaveData(tag);
        out.putInt("Look", this.entityData.get(LOOK));
        out.putInt("Wins", wins());
        out.putBoolean("Ball", inBall());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        ValueInput in = new ValueInput(tag, this.registryAccess());
        super.readAdditionalSaveData(tag);
        // The stored number goes through unpack and pack before being synced, so the synced value
        // is whatever pack yields for that look.
        this.entityData.set(LOOK, HamsterLook.unpack(in.getIntOr("Look", 0)).pack());
        setWins(in.getIntOr("Wins", 0));
        setInBall(in.getBooleanOr("Ball", false));
    }

    /** The hamster as an item, keeping its look, name and wins. Also the pick result. */
    public ItemStack toStack() {
        return HamsterItem.stack(look(), getCustomName(), wins());
    }

    @Override
    public ItemStack getPickResult() {
        return toStack();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // hooks get the first say; the first non-null result wins, otherwise the handling below runs
        for (HamsterHooks.Interaction hook : HamsterHooks.INTERACTIONS) {
            // The first hook to return non-null ends the interaction, and later hooks and the
            // built-in handling below do not run.
            InteractionResult custom = hook.interact(this, player, hand, held);
            if (custom != null) {
                return custom;
            }
        }
        if (isOwnedBy(player) && isTreat(held)) {
            // On the client this only reports success; the treat is consumed and the hamster
            // healed on the server.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            held.consume(1, player);
            // Each treat heals 4, half of the 8 maximum health.
            heal(4.0f);
            level().broadcastEntityEvent(this, (byte) 7);
            playSound(SoundEvents.GENERIC_EAT, 0.6f, 1.6f);
            playSound(SoundEvents.RABBIT_AMBIENT, 0.9f, 1.9f);
            return InteractionResult.SUCCESS;
        }
        if (isOwnedBy(player) && held.isEmpty()) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            // Shift with an empty hand picks the hamster up: the item goes into the used hand,
            // then any ball is returned to the inventory, and the entity is removed last.
            if (player.isShiftKeyDown()) {
                player.setItemInHand(hand, toStack());
                returnBall(player);
                playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.4f);
                discard();
            } else {
                // A plain empty-hand click toggles sitting and stops current movement.
                setOrderedToSit(!isOrderedToSit());
                jumping = false;
                navigation.stop();
            }
            return InteractionResult.SUCCESS;
        }
        // Reached by anyone who is not the owner, and by the owner with any other held item.
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel)) {
            return false;
        }
        // Damage only applies on the server and only for sources tagged as bypassing
        // invulnerability; everything else reports no hurt.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as breeding food for the base animal checks that ask this.
        return false;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        HamsterHooks.Breeding b = HamsterHooks.breeding;
        // Without a breeding hook no offspring is made.
        return b == null ? null : b.offspring(this, level, partner);
    }

    @Override
    public boolean canMate(Animal other) {
        // Both partners must be other hamster instances, both in love, and neither ordered to sit.
        return other instanceof HamsterEntity h
                && h != this && isInLove() && h.isInLove()
                && !isOrderedToSit() && !h.isOrderedToSit();
    }

}
