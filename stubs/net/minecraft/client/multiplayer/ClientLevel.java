// Stand-in for Minecraft's ClientLevel (host, not rebuilt): in the one-JVM world the client's level reads the integrated server's level (blocks, block entities, entities, time); no sync packets.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's ClientLevel, which keeps its own packet listener, this stub drops the
 * connection argument and keeps only the server level.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ClientPacketListener connection, ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    /** The integrated server's level this client level shows. */
    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public List<BlockEntity> blockEntities() {
        return server.blockEntities();
    }

    @Override
    public Map<BlockPos, BlockState> sectionStates(int sx, int sy, int sz) {
        return server.sectionStates(sx, sy, sz);
    }

    @Override
    public List<? extends Player> players() {
        return server.players();
    }

    @Override
    public List<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return server.getEntity(id);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return server.getEntities(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return server.getEntitiesOfClass(clazz, box, filter);
    }
}
