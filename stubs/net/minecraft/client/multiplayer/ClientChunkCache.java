// Stand-in for Minecraft's ClientChunkCache (host, not rebuilt): full-chunk views over the client level (every chunk counts as loaded).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }

    @Override
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // A new chunk each call, never null; Minecraft returns its loaded chunk.
        return new LevelChunk(level, new ChunkPos(x, z));
    }
}
