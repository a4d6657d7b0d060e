/*
 * Builds the shape for each of the four horizontal facings from one shape drawn facing north, by
 * turning every box of it about the block's centre and joining the results.
 */
package com.example.compat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Turns a shape authored facing north to each horizontal facing. */
public final class ShapeCompat {

    private ShapeCompat() {
    }

    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            VoxelShape shape = Shapes.empty();
            for (AABB b : north.toAabbs()) {
                // Each box is turned separately and unioned in, so a shape made of several boxes
                // keeps all of them.
                shape = Shapes.or(shape, Shapes.create(turn(b, facing)));
            }
            out.put(facing, shape);
        }
        return out;
    }

    /** Quarter turns clockwise seen from above, about the block's centre: (x, z) -> (1 - z, x) each. */
    private static AABB turn(AABB b, Direction facing) {
        switch (facing) {
            case EAST:
                // Example: a box spanning x 0-0.25, z 0-0.5 becomes x 0.5-1, z 0-0.25.
                return new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
            case SOUTH:
                return new AABB(1 - b.maxX, b.minY, 1 - b.maxZ, 1 - b.minX, b.maxY, 1 - b.minZ);
            case WEST:
                return new AABB(b.minZ, b.minY, 1 - b.maxX, b.maxZ, b.maxY, 1 - b.minX);
            default:
                return b;
        }
    }
}
