// Stand-in for Minecraft's ChunkMap (host, not rebuilt): answers which players see a chunk (those within the view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * Ignores boundaryOnly and each player's own view distance.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos c = p.chunkPosition();
            if (Math.abs(c.x - pos.x) <= VIEW_DISTANCE && Math.abs(c.z - pos.z) <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
