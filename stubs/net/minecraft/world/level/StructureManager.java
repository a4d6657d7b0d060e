// Stand-in for Minecraft's StructureManager (host, not rebuilt): no world generation here; the structure starts put into the level are kept in a list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(Level level) {
        this.level = level;
    }

    /** World generation's part: a structure start generated into the level. */
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.add(start);
    }

    /** The first start of a structure in the tag with a piece whose box holds pos. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        // Every start added is searched in the order it was added; Minecraft looks only at
        // structures referenced by the chunk holding pos.
        for (StructureStart start : starts) {
            if (start.getStructure() != null && level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                    .wrapAsHolder(start.getStructure()).is(tag)) {
                for (StructurePiece piece : start.getPieces()) {
                    if (piece.getBoundingBox().isInside(pos)) return start;
                }
            }
        }
        return StructureStart.INVALID_START;
    }
}
