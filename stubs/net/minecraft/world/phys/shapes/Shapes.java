// Stand-in for Minecraft's Shapes (host, not rebuilt): builds VoxelShapes as lists of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Inverted bounds give the empty shape here; Minecraft's Shapes.box throws
     * IllegalArgumentException.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Boxes are only appended, so overlaps stay and toAabbs lists every input box; Minecraft
     * merges the union into one voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) {
            all.addAll(s.boxes);
        }
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return or(a, new VoxelShape[] {b});
    }

    /**
     * Union is exact; intersection and difference are kept box by box (pairwise intersections,
     * or the first shape's boxes that no box of the second shape covers completely).
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        if (op == BooleanOp.OR) {
            return or(a, b);
        } else if (op == BooleanOp.AND) {
            for (AABB x : a.boxes) {
                for (AABB y : b.boxes) {
                    if (x.intersects(y)) out.add(x.intersect(y));
                }
            }
        } else if (op == BooleanOp.ONLY_FIRST) {
            for (AABB x : a.boxes) {
                boolean covered = false;
                for (AABB y : b.boxes) {
                    covered |= y.minX <= x.minX && y.minY <= x.minY && y.minZ <= x.minZ
                            && y.maxX >= x.maxX && y.maxY >= x.maxY && y.maxZ >= x.maxZ;
                }
                if (!covered) out.add(x);
            }
        } else {
            return join(b, a, BooleanOp.ONLY_FIRST);
        }
        return new VoxelShape(out);
    }
}
