// Stand-in for Minecraft's LevelChunkSection (host, not rebuilt): a 16-block cube, a view over the level's block map.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int sx;
    private final int sy;
    private final int sz;

    LevelChunkSection(Level level, int sx, int sy, int sz) {
        this.level = level;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** Local coordinates 0..15 within the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos((sx << 4) + x, (sy << 4) + y, (sz << 4) + z));
    }

    public boolean hasOnlyAir() {
        return level.sectionStates(sx, sy, sz).isEmpty();
    }

    /** True if some state in the section matches (air counts when the section is not full). */
    public boolean maybeHas(Predicate<BlockState> filter) {
        // Exact here; Minecraft's palette check can report states no longer present.
        for (BlockState s : level.sectionStates(sx, sy, sz).values()) {
            if (filter.test(s)) return true;
        }
        return level.sectionStates(sx, sy, sz).size() < 4096
                && filter.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }
}
