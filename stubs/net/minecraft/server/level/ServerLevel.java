// Stand-in for Minecraft's ServerLevel (host, not rebuilt): a Level whose tick runs scheduled ticks, entities and block-entity tickers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager(this);
    private int nextMapId;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer && !e.isRemoved()) out.add((ServerPlayer) e);
        }
        return out;
    }

    /** A player joins this level (login or dimension change). */
    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        addFreshEntity(player);
    }

    /** A player leaves this level (logout or dimension change); the player is not removed from the game. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored and the player is not marked removed; it only leaves the entity
        // list, whereas Minecraft removes the player with that reason.
        entities.remove(player);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) {
            if (e.getUUID().equals(uuid) && !e.isRemoved()) return e;
        }
        return null;
    }

    public List<Entity> getEntities(Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (filter.test(e)) out.add(e);
        }
        return out;
    }

    // ---- particles: accepted, not sent ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Nothing is sent and the requested count comes back; in Minecraft the particles go to
        // each player in the level and the result counts the players reached.
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        // Always true and nothing is sent; Minecraft returns false when the player is beyond 32
        // blocks, or beyond 512 with force.
        return true;
    }

    // ---- maps: ids and data kept in the overworld's data storage ----

    private ServerLevel mapRoot() {
        ServerLevel o = server == null ? null : server.overworld();
        return o == null ? this : o;
    }

    public MapId getFreeMapId() {
        ServerLevel root = mapRoot();
        return new MapId(root.nextMapId++);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        mapRoot().getDataStorage().set(id.key(), data);
    }

    @Nullable
    public MapItemSavedData getMapData(MapId id) {
        return mapRoot().getDataStorage().get(MapItemSavedData.factory(), id.key());
    }

    // ---- ticking ----

    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here.
        tick();
    }

    /**
     * One level tick: game and day time advance, due scheduled block ticks run (Block.tick),
     * then entities tick (passengers through their vehicle), then block-entity tickers run
     * (EntityBlock.getTicker). Removed entities leave the list.
     */
    public void tick() {
        // Far less than Minecraft's level tick: there is no weather, sleeping, raid or chunk
        // ticking, only time, scheduled block ticks, entities and block-entity tickers.
        gameTime++;
        if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }

        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick t : new ArrayList<>(scheduledTicks)) {
            if (t.dueTime() <= gameTime) {
                due.add(t);
            }
        }
        scheduledTicks.removeAll(due);
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) {
                state.tick(this, t.pos(), random);
            }
        }

        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.isPassenger()) {
                continue;
            }
            // As Minecraft does: the level keeps each entity's tick count and old position.
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            // Only direct passengers ride-tick here, so a passenger's own passengers are never
            // ticked: the main loop skips them as passengers. Minecraft ticks passengers
            // recursively.
            for (Entity p : new ArrayList<>(e.getPassengers())) {
                if (!p.isRemoved() && p.getVehicle() == e) {
                    p.setOldPosAndRot();
                    p.tickCount++;
                    p.rideTick();
                }
            }
        }
        entities.removeIf(Entity::isRemoved);

        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved()) {
                continue;
            }
            tickBlockEntity(be);
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockPos pos = be.getBlockPos();
        BlockState state = getBlockState(pos);
        if (!(state.getBlock() instanceof EntityBlock) || !be.getType().isValid(state)) {
            return;
        }
        @SuppressWarnings("unchecked")
        net.minecraft.world.level.block.entity.BlockEntityType<T> type =
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType();
        BlockEntityTicker<T> ticker = ((EntityBlock) state.getBlock()).getTicker(this, state, type);
        if (ticker != null) {
            ticker.tick(this, pos, state, be);
        }
    }
}
