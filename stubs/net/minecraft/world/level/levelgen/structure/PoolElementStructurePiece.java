// Stand-in for Minecraft's PoolElementStructurePiece (host, not rebuilt): a jigsaw piece placed from a pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;

    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, BoundingBox box) {
        super(box);
        this.element = element;
        this.position = position;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }
}
