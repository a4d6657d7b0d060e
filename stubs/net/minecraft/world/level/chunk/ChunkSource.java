// Stand-in for Minecraft's ChunkSource (host, not rebuilt): hands out chunk views; every chunk counts as loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    public abstract Level getLevel();

    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return new LevelChunk(getLevel(), new ChunkPos(x, z));
    }

    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        return new LevelChunk(getLevel(), new ChunkPos(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    @Override
    public void close() {
    }
}
