package com.example.platform;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * {@code PlayerLookup} equivalent: the players whose view holds a chunk.
 */
public final class PlayerLookup {

    private PlayerLookup() {
    }

    /** Players tracking the entity, the entity itself left out. */
    public static List<ServerPlayer> tracking(Entity entity) {
        // The cast holds only for a server-side entity. A client-side entity's level is not a
        // ServerLevel, so the cast throws ClassCastException.
        return ((ServerLevel) entity.level()).getChunkSource().chunkMap
                .getPlayers(entity.chunkPosition(), false).stream()
                .filter(p -> p != entity).toList();
    }

    /** Players tracking the chunk that holds the position. */
    public static List<ServerPlayer> tracking(ServerLevel level, BlockPos pos) {
        // Nobody is filtered out here. Passing false asks for every player tracking the chunk, not
        // only those at the edge of their view.
        return level.getChunkSource().chunkMap.getPlayers(new ChunkPos(pos), false);
    }
}
