// Stand-in for Minecraft's LevelChunk (host, not rebuilt): a full chunk, a view over the level's block map (nothing is generated).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;


public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos.x, level.getSectionYFromSectionIndex(index), chunkPos.z);
    }

    /** The block entities whose position lies in this chunk. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A fresh map on each call; Minecraft returns the chunk's own map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (!be.isRemoved() && p.getX() >> 4 == chunkPos.x && p.getZ() >> 4 == chunkPos.z) {
                out.put(p, be);
            }
        }
        return out;
    }
}
