/*
 * Implements a rideable, dyeable car entity whose colour index, powered flag, damage and hurt
 * timer are synced between server and client. Interaction either dyes the car or seats a player,
 * charging play items on the server when the ride clock is empty. Each tick decays damage and
 * shake and steps client interpolation. On the side that controls the car, it then runs drive(),
 * move() and, after a wall hit, bounce(). The server then runs serverTick(), which advances the
 * ride clock, sets POWERED, nudges parked cars apart and counts bumps once per pair. The colour
 * index and the remaining ride time persist in save data.
 */
package com.example.entity;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bumper car. Riding it costs one play item; on a bumper-floor block a
 * ridden car with time left is POWERED and follows the driver's input,
 * elsewhere it just drifts. Cars bounce off walls and each other, and
 * bumps between cars are counted for the driver.
 */
public class BumperCarEntity extends Entity {
    /** Paint colours, indexed by the synced COLOR value. */
    public static final int[] COLORS = {
        -1562566, -13730833, -13648054, -15846,
        -6274832, -34278, -41024, -14626608,
    };

    /**
     * Holds an index into COLORS rather than a colour value; setColor wraps it into range and save
     * data stores the index.
     */
    private static final EntityDataAccessor<Integer> COLOR =
        SynchedEntityData.defineId(BumperCarEntity.class, EntityDataSerializers.INT);
    /**
     * Set only by serverTick, but read by drive() on whichever side controls the car, which is why
     * it is synced.
     */
    private static final EntityDataAccessor<Boolean> POWERED =
        SynchedEntityData.defineId(BumperCarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Grows by ten times each hit's amount and drains by one per tick; the car breaks once it
     * exceeds 40.
     */
    private static final EntityDataAccessor<Float> DAMAGE =
        SynchedEntityData.defineId(BumperCarEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Set to 10 by each hit and counted down one per tick in tick().
     */
    private static final EntityDataAccessor<Integer> HURT_TIME =
        SynchedEntityData.defineId(BumperCarEntity.class, EntityDataSerializers.INT);

    private static final int RIDE_TICKS = ArcadeEconomy.BUMPER_RIDE_TICKS; // 90 s
    /**
     * Remaining paid ride time in ticks, kept on the server; at zero the next boarding must pay
     * again. It survives dismounting and saving, but drains while the car is parked.
     */
    private int rideTicks;
    /**
     * Bumps in the current ride, reset only when a new ride is paid for; not saved.
     */
    private int bumps;
    /**
     * Maps the other car's entity id to the game time of its last contact; entries are only made
     * for partners with a higher id.
     */
    private final java.util.Map<Integer, Long> lastBump = new java.util.HashMap<>();
    /**
     * Yaw change applied by drive() this tick; positionRider adds it to the rider so the rider's
     * view turns with the car.
     */
    private float deltaYaw;
    // Visual shake after a collision; decays each tick.
    public float shake;

    // Client-side interpolation targets.
    private int lerpSteps;
    /**
     * Targets received in lerpTo; lerpSteps counts how many interpolation steps remain.
     */
    private double lerpX, lerpY, lerpZ, lerpYRot;

    public BumperCarEntity(EntityType<? extends BumperCarEntity> type, Level level) {
        super(type, level);
        // Marks the car as an obstacle when placing blocks.
        this.blocksBuilding = true;
    }

    public static BumperCarEntity create(Level level, double x, double y, double z,
                                         float yaw, int color) {
        BumperCarEntity car = new BumperCarEntity(ModEntities.BUMPER_CAR, level);
        car.setPos(x, y, z);
        car.setYRot(yaw);
        // Matching the previous yaw to the new yaw keeps the first rendered frame from
        // interpolating from yaw 0.
        car.yRotO = yaw;
        car.setColor(color);
        return car;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOR, 0);
        builder.define(POWERED, false);
        builder.define(DAMAGE, 0.0f);
        builder.define(HURT_TIME, 0);
    }

    public int color() {
        // floorMod maps any stored value into range, so even an out-of-range index picks a valid
        // colour.
        return COLORS[Math.floorMod(entityData.get(COLOR), COLORS.length)];
    }

    public void setColor(int index) {
        // With eight colours, 9 wraps to 1 and -1 wraps to 7.
        entityData.set(COLOR, Math.floorMod(index, COLORS.length));
    }

    public boolean powered() {
        return entityData.get(POWERED);
    }

    public int hurtTime() {
        return entityData.get(HURT_TIME);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Dye it.
        if (held.getItem() instanceof net.minecraft.world.item.DyeItem dye) {
            // The dye is applied only on the server. The client still reports success so the
            // interaction is not handed on.
            if (!level().isClientSide()) {
                setColor(colorFor(dye.getDyeColor()));
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                playSound(net.minecraft.sounds.SoundEvents.DYE_USE, 1.0f, 1.0f);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // Crouching or an occupied car passes; otherwise hop in, paying if the ride time ran out.
        if (player.isSecondaryUseActive() || isVehicle()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // With an empty clock and no bumper floor, the player is warned but still boards without
        // paying. A car with time left (rideTicks > 0) skips both branches and boards on the
        // remaining time.
        if (rideTicks <= 0 && player instanceof ServerPlayer sp
                && !onBumperFloor()) {
            sp.displayClientMessage(
                Component.translatable("minigamesarcade.bumper_car.no_floor")
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (rideTicks <= 0 && player instanceof ServerPlayer sp) {
            // Players with infinite materials ride without paying, and the ride is reported to
            // progress as free.
            boolean free = sp.hasInfiniteMaterials();
            if (free || ArcadeNetworking.takeItems(sp, ArcadeEconomy.playItem(), ArcadeEconomy.BUMPER_COST)) {
                rideTicks = RIDE_TICKS;
                bumps = 0;
                ArcadeProgress.onMachinePlayed(sp, 1, free, "bumper_cars");
                playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
                    0.7f, 1.4f);
            } else {
                sp.displayClientMessage(
                    Component.translatable("minigamesarcade.bumper_car.need",
                        1)
                        .withStyle(ChatFormatting.RED), true);
                // Returning here keeps a player who could not pay out of the seat.
                return InteractionResult.CONSUME;
            }
        }
        // startRiding can refuse, in which case the interaction passes.
        return player.startRiding(this) ? InteractionResult.CONSUME
            : InteractionResult.PASS;
    }

    /**
     * Several dyes share a slot (RED and BROWN both give 0), and any dye not listed, such as WHITE
     * or BLACK, falls to 7.
     */
    private static int colorFor(net.minecraft.world.item.DyeColor dye) {
        return switch (dye) {
            case RED, BROWN -> 0;
            case BLUE, LIGHT_BLUE -> 1;
            case GREEN, LIME -> 2;
            case YELLOW -> 3;
            case PURPLE, MAGENTA -> 4;
            case ORANGE -> 5;
            case PINK -> 6;
            default -> 7;
        };
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Seats one passenger.
        return getPassengers().isEmpty();
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player can drive; any other passenger yields null, so drive() and serverTick
        // treat the car as unridden.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions,
                                               float scale) {
        // The seat offset is rotated with the car. At yaw 0 the rider sits 0.18 up and 0.12 toward
        // -z, which is behind the centre because forward at yaw 0 is +z.
        return new Vec3(0.0, 0.18, -0.12).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // The vanilla placement runs first, then this tick's steering turn is added to the rider's
        // body and head yaw.
        super.positionRider(passenger, move);
        passenger.setYRot(passenger.getYRot() + deltaYaw);
        passenger.setYHeadRot(passenger.getYHeadRot() + deltaYaw);
        clampRotation(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    /**
     * Locks the rider's body to the car's heading and keeps the view within 110 degrees of it.
     */
    private void clampRotation(Entity passenger) {
        passenger.setYBodyRot(getYRot());
        float rel = Mth.wrapDegrees(passenger.getYRot() - getYRot());
        float clamped = Mth.clamp(rel, -110.0f, 110.0f);
        // Example: car yaw 0 and rider yaw 150 give rel 150 and clamped 110, so both yRotO and
        // yRot shift by -40. Shifting yRotO as well keeps the render from sweeping back across the
        // cut.
        passenger.yRotO += clamped - rel;
        passenger.setYRot(passenger.getYRot() + clamped - rel);
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // The side vector is the car's sideways axis. Both sides are tried at 1.1 blocks, and the
        // first spot where the rider's box fits wins; if neither fits, the vanilla location is
        // used.
        Vec3 side = new Vec3(1.0, 0.0, 0.0).yRot(-getYRot() * Mth.DEG_TO_RAD);
        for (double dir : new double[]{1.0, -1.0}) {
            Vec3 at = position().add(side.scale(dir * 1.1));
            if (level().noCollision(passenger,
                    passenger.getBoundingBox().move(at.subtract(passenger.position())))) {
                return at;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Solid collision applies between cars only.
        return other instanceof BumperCarEntity;
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public void push(Entity other) {
        // Vanilla pushing is skipped between cars, because bounce() and the parked-car shove in
        // serverTick separate them.
        if (other instanceof BumperCarEntity) {
            return;
        }
        super.push(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable sources and client calls return false. A removed car on the server returns
        // true without taking damage.
        if (isInvulnerableTo(source) || level().isClientSide() || isRemoved()) {
            return !level().isClientSide() && !isInvulnerableTo(source);
        }
        entityData.set(HURT_TIME, 10);
        // A hit of 5 adds 50 and breaks the car at once. Hits of 2 add 20 each, and the
        // one-per-tick drain means three quick hits are needed.
        entityData.set(DAMAGE, entityData.get(DAMAGE) + amount * 10.0f);
        gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());
        // A creative attacker removes the car at once with no item drop.
        boolean creative = source.getEntity() instanceof Player p && p.getAbilities().instabuild;
        if (creative || entityData.get(DAMAGE) > 40.0f) {
            ejectPassengers();
            if (!creative && level().getGameRules()
                        .getBoolean(net.minecraft.world.level.GameRules.RULE_DOENTITYDROPS)) {
                spawnAtLocation(new ItemStack(ModItems.BUMPER_CAR));
            }
            discard();
        }
        return true;
    }

    // ---- movement --------------------------------------------------

    /** True when the block just below the car is bumper floor. */
    public boolean onBumperFloor() {
        // Sampling 0.2 below the car's feet finds the block it stands on even when the car rests
        // exactly on a block top.
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(
            getX(), getY() - 0.2, getZ());
        return level().getBlockState(below).is(com.example.ModBlocks.BUMPER_FLOOR);
    }

    @Override
    public void tick() {
        if (entityData.get(HURT_TIME) > 0) {
            entityData.set(HURT_TIME, entityData.get(HURT_TIME) - 1);
        }
        if (entityData.get(DAMAGE) > 0.0f) {
            entityData.set(DAMAGE, entityData.get(DAMAGE) - 1.0f);
        }
        super.tick();
        // Cleared each tick so a turn reaches the rider once; drive() sets it again while
        // steering.
        deltaYaw = 0.0f;
        if (shake > 0.0f) {
            shake = Math.max(0.0f, shake - 0.1f);
        }
        tickLerp();
        // True on the driving player's client, or on the server when no player drives. That side
        // simulates movement.
        if (isControlledByLocalInstance()) {
            drive();
            move(MoverType.SELF, getDeltaMovement());
            if (horizontalCollision) {
                bounce();
            }
        } else {
            // The other side keeps no velocity of its own and follows interpolation instead.
            setDeltaMovement(Vec3.ZERO);
        }
        checkInsideBlocks();
        if (!level().isClientSide()) {
            serverTick();
        }
    }

    private void drive() {
        Vec3 v = getDeltaMovement();
        // Gravity adds 0.06 downward per tick while airborne, capped at -1; on the ground vertical
        // speed is zero.
        double vy = onGround() ? 0.0 : Math.max(-1.0, v.y - 0.06);
        double vx = v.x * ArcadeEconomy.BUMPER_DRAG; // drag
        double vz = v.z * ArcadeEconomy.BUMPER_DRAG;
        if (getControllingPassenger() instanceof Player driver
                && powered() && onBumperFloor()) {
            // zza is the forward/back input and xxa the sideways input.
            float forward = driver.zza;
            float strafe = driver.xxa;
            if (strafe != 0.0f) {
                // A/D steers; the turn is swapped when reversing.
                float turn = -strafe * ArcadeEconomy.BUMPER_TURN * (forward < 0.0f ? -1.0f : 1.0f);
                setYRot(getYRot() + turn);
                deltaYaw = turn;
            }
            if (forward != 0.0f) {
                double rad = getYRot() * Mth.DEG_TO_RAD;
                // Reversing accelerates at 60% of the forward rate.
                double accel = ArcadeEconomy.BUMPER_ACCEL * (forward > 0.0f ? 1.0 : -0.6);
                // Forward at yaw θ is (-sin θ, cos θ): yaw 0 points to +z and yaw 90 points to -x.
                vx += -Math.sin(rad) * accel;
                vz += Math.cos(rad) * accel;
            }
        }
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Both components are scaled by cap/speed, so the direction is kept. Example: (0.3, 0.4)
        // has speed 0.5 and becomes (0.3·cap/0.5, 0.4·cap/0.5).
        if (speed > ArcadeEconomy.BUMPER_MAX_SPEED) { // speed cap
            vx *= ArcadeEconomy.BUMPER_MAX_SPEED / speed;
            vz *= ArcadeEconomy.BUMPER_MAX_SPEED / speed;
        }
        setDeltaMovement(vx, vy, vz);
    }

    /** Horizontal collision: shove away from a nearby car, or rebound off a wall. */
    private void bounce() {
        Vec3 v = getDeltaMovement();
        // Any car within 0.25 of the box counts as the thing hit; otherwise the hit is treated as
        // a wall.
        BumperCarEntity other = nearestCar(0.25);
        if (other != null) {
            // Car on car: shove directly away from the other car.
            Vec3 away = position().subtract(other.position()).multiply(1, 0, 1);
            // If the centres coincide, the reversed velocity is used in place of a direction that
            // cannot be normalised.
            away = away.lengthSqr() < 1e-6 ? new Vec3(-v.x, 0, -v.z) : away.normalize();
            setDeltaMovement(away.x * ArcadeEconomy.BUMPER_BOUNCE, v.y, away.z * ArcadeEconomy.BUMPER_BOUNCE);
            shake = 1.0f;
        } else {
            // Off a wall, the car rebounds with its horizontal velocity reversed and halved.
            setDeltaMovement(-v.x * 0.5, v.y, -v.z * 0.5);
            shake = 0.5f;
        }
    }

    @Nullable
    private BumperCarEntity nearestCar(double reach) {
        // Picks the closest car by centre distance among those touching the inflated box, or null
        // when there are none.
        java.util.List<BumperCarEntity> near = level().getEntitiesOfClass(
            BumperCarEntity.class, getBoundingBox().inflate(reach), c -> c != this);
        BumperCarEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (BumperCarEntity c : near) {
            double d = c.distanceToSqr(this);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    private void serverTick() {
        ServerLevel level = (ServerLevel) level();
        Player rider = getControllingPassenger() instanceof Player p ? p : null;
        // Ride clock: counts down while ridden, with an action-bar update every second.
        if (rider != null && rideTicks > 0) {
            rideTicks--;
            // The message fires whenever the countdown crosses a multiple of 20. Example: 1780
            // remaining shows 89 seconds, and the text turns gold at 200 ticks (10 s) or less.
            if (rider instanceof ServerPlayer sp && rideTicks % 20 == 0) {
                if (rideTicks == 0) {
                    sp.displayClientMessage(
                        Component.translatable("minigamesarcade.bumper_car.over")
                            .withStyle(ChatFormatting.YELLOW), true);
                    playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(),
                        0.7f, 0.6f);
                } else if (!onBumperFloor()) {
                    sp.displayClientMessage(
                        Component.translatable("minigamesarcade.bumper_car.no_floor")
                            .withStyle(ChatFormatting.GOLD), true);
                } else {
                    sp.displayClientMessage(
                        Component.translatable("minigamesarcade.bumper_car.time",
                                rideTicks / 20, bumps)
                            .withStyle(rideTicks <= 200 ? ChatFormatting.GOLD
                                : ChatFormatting.AQUA), true);
                }
            }
        } else if (rider == null && rideTicks > 0 && tickCount % 20 == 0) {
            // A parked car loses 20 ticks every 20 game ticks, the same rate as riding.
            rideTicks = Math.max(0, rideTicks - 20); // parked: clock drains
        }
        // Power needs only a rider and time; drive() separately requires the floor before it reads
        // input.
        boolean power = rider != null && rideTicks > 0;
        if (entityData.get(POWERED) != power) {
            entityData.set(POWERED, power);
        }
        // Gentle shove so parked cars don't stick together.
        if (rider == null) {
            BumperCarEntity other = nearestCar(0.05);
            if (other != null) {
                Vec3 away = position().subtract(other.position()).multiply(1, 0, 1);
                if (away.lengthSqr() > 1e-6) {
                    // Adds 0.192 per tick horizontally, directly away from the nearest car;
                    // drive() applies drag to it on the next tick.
                    away = away.normalize().scale(0.192);
                    setDeltaMovement(getDeltaMovement().add(away.x, 0, away.z));
                }
            }
        }
        // Bump detection: one resolution per pair, with a per-car cooldown
        // so constant contact stays quiet.
        long now = level.getGameTime();
        for (BumperCarEntity other : level.getEntitiesOfClass(BumperCarEntity.class,
                getBoundingBox().inflate(0.12), c -> c != this)) {
            // The car with the lower id resolves the pair, keeps the timestamp and credits both
            // cars.
            if (other.getId() < getId()) {
                continue; // one resolution per pair, from the lower id
            }
            Long last = lastBump.get(other.getId());
            // Contact within 12 ticks refreshes the entry, so a pair in steady contact stays
            // silent until contact lapses for 12 ticks or more.
            if (last != null && now - last < 12) {
                // Persistent contact: keep the entry fresh (entries expire
                // on age, not contact breaks), stay quiet.
                lastBump.put(other.getId(), now);
                continue;
            }
            lastBump.put(other.getId(), now);
            Vec3 mid = position().add(other.position()).scale(0.5).add(0, 0.5, 0);
            level.playSound(null, mid.x, mid.y, mid.z,
                net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.25f,
                1.6f + level.random.nextFloat() * 0.3f);
            level.playSound(null, mid.x, mid.y, mid.z,
                net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 0.9f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                mid.x, mid.y, mid.z, 8, 0.2, 0.15, 0.2, 0.15);
            countBump();
            other.countBump();
        }
        // Pruning waits until more than 16 entries exist, then drops entries older than 40 ticks.
        if (lastBump.size() > 16) {
            lastBump.values().removeIf(t -> now - t > 40);
        }
        // Gives a decorative spark at the rear on about one tick in six, while the car moves
        // faster than 0.1 blocks per tick (the square root of 0.01).
        if (power && onBumperFloor() && getDeltaMovement().horizontalDistanceSqr() > 0.01
                && level.random.nextInt(6) == 0) {
            Vec3 top = position().add(
                new Vec3(0.0, 2.05, -0.55).yRot(-getYRot() * Mth.DEG_TO_RAD));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                top.x, top.y, top.z, 1, 0.03, 0.03, 0.03, 0.05);
        }
    }

    /** Counts a bump for the driver; 25 bumps in one ride earns an award. */
    private void countBump() {
        // Bumps count only while a player drives with time left. The equality check awards once,
        // when the count reaches the threshold in a ride.
        if (getControllingPassenger() instanceof ServerPlayer sp && rideTicks > 0) {
            bumps++;
            if (bumps == ArcadeEconomy.BUMPER_DERBY_BUMPS) {
                ArcadeProgress.award(sp, "demolition_derby", "bumps");
            }
        }
    }

    // ---- client interpolation --------------------------------------

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        // The step count from the packet is ignored; each update interpolates over 4 ticks.
        lerpSteps = 4;
    }

    @Override
    public double lerpTargetX() {
        // While interpolating, this reports the target; otherwise it reports the current position.
        return lerpSteps > 0 ? lerpX : getX();
    }

    @Override
    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    @Override
    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    @Override
    public float lerpTargetYRot() {
        return lerpSteps > 0 ? (float) lerpYRot : getYRot();
    }

    private void tickLerp() {
        // The controlling side drops any pending interpolation and rebases the packet position
        // codec, so its own movement is not pulled back.
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            // Each step covers 1/lerpSteps of the remaining distance, so with 4 steps the car
            // moves 1/4, 1/3, 1/2 and then all of the remainder, reaching the target in four
            // ticks.
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, getXRot());
            lerpSteps--;
        }
    }

    // ---- persistence / pick ----------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag reads 0; setColor wraps any other value into range.
        setColor(tag.getInt("color"));
        // Remaining ride time survives a reload; the bump count does not.
        rideTicks = tag.getInt("ride_ticks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("color", entityData.get(COLOR));
        tag.putInt("ride_ticks", rideTicks);
    }

    @Override
    public ItemStack getPickResult() {
        // Picking the car gives its item.
        return new ItemStack(ModItems.BUMPER_CAR);
    }
}
