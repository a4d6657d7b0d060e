// Stand-in for Minecraft's ChunkAccess (host, not rebuilt): a chunk column, here a view over the level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract LevelChunkSection getSection(int index);
}
