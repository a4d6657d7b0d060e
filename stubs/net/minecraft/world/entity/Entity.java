// Stand-in for Minecraft's Entity (host, not rebuilt): position, motion, box, UUID, id, passengers, block and entity collision and save data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private EntityDimensions dimensions;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    protected boolean onGround;
    public float fallDistance;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = Mth.createInsecureUUID(random);
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public DamageSources damageSources() {
        // One DamageSources object is shared by every entity in this stub; Minecraft's Entity
        // takes it from its level.
        return DAMAGE_SOURCES;
    }

    // ---- position and rotation

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored; Minecraft interpolates between the old and current position
        // here.
        return getEyePosition();
    }

    public Vec3 getPosition(float partialTick) {
        // partialTick is ignored; Minecraft interpolates from the old position.
        return position;
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setOldPosAndRot() {
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        // Returns the body yaw; Minecraft's Entity returns 0 here, and LivingEntity keeps a
        // separate head rotation.
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        // partialTick is ignored; Minecraft interpolates from yRotO for partial ticks.
        return yRot;
    }

    public float getViewXRot(float partialTick) {
        return xRot;
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    // ---- motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        this.hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx /= d;
            dz /= d;
            double f = Math.min(1.0, 1.0 / d) * 0.05;
            dx *= f;
            dz *= f;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0.0, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0.0, dz);
            }
        }
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    /**
     * Moves by the given amount, stopped by the collision boxes of the blocks and of the entities it collides with in
     * the way; an entity on the ground that hits a wall steps up by its maxUpStep when that gets it further.
     */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType is ignored, and no block speed factor, step sounds, fall damage or fire
        // check is applied, unlike Minecraft's move.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        Vec3 d = collide(box, movement);
        if (maxUpStep() > 0.0F && (onGround || d.y != movement.y && movement.y < 0.0)
                && (d.x != movement.x || d.z != movement.z)) {
            Vec3 up = collide(box, new Vec3(movement.x, maxUpStep(), movement.z));
            if (up.horizontalDistanceSqr() > d.horizontalDistanceSqr()) {
                d = up.add(collide(box.move(up), new Vec3(0.0, movement.y - up.y, 0.0)));
            }
        }
        double dx = d.x;
        double dy = d.y;
        double dz = d.z;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        boolean xHit = !Mth.equal(dx, movement.x);
        boolean zHit = !Mth.equal(dz, movement.z);
        this.horizontalCollision = xHit || zHit;
        this.verticalCollision = dy != movement.y;
        this.verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        this.onGround = verticalCollisionBelow;
        if (onGround) {
            fallDistance = 0.0F;
        } else if (dy < 0.0) {
            fallDistance -= (float) dy;
        }
        Vec3 v = getDeltaMovement();
        if (horizontalCollision) {
            setDeltaMovement(xHit ? 0.0 : v.x, v.y, zHit ? 0.0 : v.z);
        }
        if (verticalCollision) {
            setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        }
        checkInsideBlocks();
    }

    /**
     * How far the box may move by the given amount among the blocks and entities in the way
     * (axis by axis: y, x, z).
     */
    private Vec3 collide(AABB box, Vec3 movement) {
        List<AABB> walls = blockBoxes(box.expandTowards(movement));
        level.getEntities(this, box.expandTowards(movement), this::canCollideWith)
                .forEach(e -> walls.add(e.getBoundingBox()));
        double dy = movement.y;
        for (AABB w : walls) {
            dy = clip(w, box, dy, 1);
        }
        box = box.move(0, dy, 0);
        // x is always clipped before z; Minecraft clips the larger of the two horizontal moves
        // first.
        double dx = movement.x;
        for (AABB w : walls) {
            dx = clip(w, box, dx, 0);
        }
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB w : walls) {
            dz = clip(w, box, dz, 2);
        }
        return new Vec3(dx, dy, dz);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = Mth.floor(area.minX - 1.0E-7) - 1;
        int x1 = Mth.floor(area.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(area.minY - 1.0E-7) - 1;
        int y1 = Mth.floor(area.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(area.minZ - 1.0E-7) - 1;
        int z1 = Mth.floor(area.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    for (AABB b : shape.toAabbs()) {
                        out.add(b.move(x, y, z));
                    }
                }
            }
        }
        return out;
    }

    /** How far box may move along the axis (0 x, 1 y, 2 z) before it touches wall. */
    private static double clip(AABB wall, AABB box, double d, int axis) {
        if (d == 0.0) {
            return 0.0;
        }
        double e = 1.0E-7;
        boolean overlapX = wall.maxX > box.minX + e && wall.minX < box.maxX - e;
        boolean overlapY = wall.maxY > box.minY + e && wall.minY < box.maxY - e;
        boolean overlapZ = wall.maxZ > box.minZ + e && wall.minZ < box.maxZ - e;
        double wMin;
        double wMax;
        double bMin;
        double bMax;
        if (axis == 0) {
            if (!overlapY || !overlapZ) return d;
            wMin = wall.minX; wMax = wall.maxX; bMin = box.minX; bMax = box.maxX;
        } else if (axis == 1) {
            if (!overlapX || !overlapZ) return d;
            wMin = wall.minY; wMax = wall.maxY; bMin = box.minY; bMax = box.maxY;
        } else {
            if (!overlapX || !overlapY) return d;
            wMin = wall.minZ; wMax = wall.maxZ; bMin = box.minZ; bMax = box.maxZ;
        }
        if (d > 0.0 && wMin >= bMax - e) {
            return Math.min(d, wMin - bMax);
        }
        if (d < 0.0 && wMax <= bMin + e) {
            return Math.max(d, wMax - bMin);
        }
        return d;
    }

    /** Tells each block the box (shrunk by 1.0E-5) overlaps that this entity is inside it. */
    public void checkInsideBlocks() {
        AABB box = getBoundingBox();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX + 1.0E-5); x <= Mth.floor(box.maxX - 1.0E-5); x++) {
            for (int y = Mth.floor(box.minY + 1.0E-5); y <= Mth.floor(box.maxY - 1.0E-5); y++) {
                for (int z = Mth.floor(box.minZ + 1.0E-5); z <= Mth.floor(box.maxZ - 1.0E-5); z++) {
                    pos.set(x, y, z);
                    level.getBlockState(pos).entityInside(level, pos, this);
                }
            }
        }
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    // ---- box and size

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public boolean isInWater() {
        // Checked from block states on each call; Minecraft reads a flag that is set once per
        // tick.
        return fluidHeight(Blocks.WATER) > 0.0;
    }

    public boolean isInLava() {
        return fluidHeight(Blocks.LAVA) > 0.0;
    }

    /** How deep the bounding box stands in the fluid (water, or lava for the lava tag); fluids are full blocks here. */
    public double getFluidHeight(TagKey<Fluid> fluid) {
        return fluidHeight(fluid.location().getPath().equals("lava") ? Blocks.LAVA : Blocks.WATER);
    }

    private double fluidHeight(net.minecraft.world.level.block.Block fluid) {
        AABB box = getBoundingBox();
        double h = 0.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-7); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - 1.0E-7); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-7); z++) {
                    if (level.getBlockState(pos.set(x, y, z)).is(fluid)) {
                        h = Math.max(h, Math.min(y + 1.0, box.maxY) - box.minY);
                    }
                }
            }
        }
        return h;
    }

    // ---- ticking and removal

    public void tick() {
        baseTick();
    }

    /** The level counts tickCount up (and calls setOldPosAndRot) before each tick(), as Minecraft's does. */
    public void baseTick() {
        // Only the fire countdown runs; Minecraft's baseTick also updates fluid state, burns the
        // entity and handles portals.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            this.removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            // Passengers are ejected only for destroying reasons; Minecraft unmounts them for
            // every reason and also tells the level that the entity is gone.
            ejectPassengers();
            stopRiding();
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- passengers

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) {
            return false;
        }
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger);
        move.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Always the top of the box; Minecraft takes the entity type's passenger attachment
        // points.
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            vehicle.positionRider(this);
        }
    }

    /**
     * True on the side that moves this entity: the server, unless a player drives it. The client shares the server's
     * entities and ticks none, so a vehicle driven by the client's player is moved here, once a tick, with its input.
     */
    public boolean isControlledByLocalInstance() {
        LivingEntity driver = getControllingPassenger();
        return driver instanceof Player p ? p.isLocalPlayer() || p == NetworkRegistry.clientPlayer : !level.isClientSide();
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- client interpolation (the stand-in runs one side, so these only move the entity)

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public double lerpTargetX() {
        return getX();
    }

    public double lerpTargetY() {
        return getY();
    }

    public double lerpTargetZ() {
        return getZ();
    }

    public float lerpTargetYRot() {
        return getYRot();
    }

    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        setPos(Mth.lerp(f, getX(), x), Mth.lerp(f, getY(), y), Mth.lerp(f, getZ(), z));
        setYRot(getYRot() + (float) Mth.wrapDegrees(yRot - getYRot()) * (float) f);
        setXRot(getXRot() + (float) (xRot - getXRot()) * (float) f);
    }

    public void syncPacketPositionCodec(double x, double y, double z) {
    }

    // ---- interaction and damage

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean hurt(DamageSource source, float amount) {
        // Returns true whenever the entity is not invulnerable; Minecraft's Entity marks itself
        // hurt and returns false.
        return !isInvulnerableTo(source);
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Unlike Minecraft, creative-player sources and fire or fall immunity are not checked.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    // ---- fire

    // ---- names, tags, flags

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isInvisible() {
        // Always false; Minecraft reads the invisible flag from synced data.
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- sounds, events, drops

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    /**
     * Both overloads drop the event; Minecraft passes it to the level.
     */
    public void gameEvent(net.minecraft.core.Holder<GameEvent> event, @Nullable Entity cause) {
    }

    public void gameEvent(net.minecraft.core.Holder<GameEvent> event) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- distances

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    // ---- saving

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (!shouldBeSaved()) {
            return false;
        }
        // Minecraft's save calls saveAsPassenger, but here saveAsPassenger calls save, so a riding
        // entity gives false from both.
        return save(tag);
    }

    /** Writes the entity type id and the entity's data. */
    public boolean save(CompoundTag tag) {
        if (isPassenger()) {
            return false;
        }
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            // The name is saved as its plain string; Minecraft stores it as serialized JSON text.
            tag.putString("CustomName", customName.getString());
        }
        if (silent) {
            tag.putBoolean("Silent", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(net.minecraft.nbt.StringTag.valueOf(t));
            }
            tag.put("Tags", list);
        }
        // Unlike Minecraft's saveWithoutId, no passengers, air supply or portal cooldown are
        // written.
        addAdditionalSaveData(tag);
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(DoubleTag.valueOf(v));
        }
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id " + id + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
