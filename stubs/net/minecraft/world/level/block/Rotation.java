// Stand-in for Minecraft's Rotation (host, not rebuilt): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * Lacks getRotated, getRandom and the other helpers of Minecraft's Rotation.
 */
public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) {
            return d;
        }
        switch (this) {
            case CLOCKWISE_90: return d.getClockWise();
            case CLOCKWISE_180: return d.getOpposite();
            case COUNTERCLOCKWISE_90: return d.getCounterClockWise();
            default: return d;
        }
    }

    public int rotate(int rotation, int positions) {
        switch (this) {
            case CLOCKWISE_90: return (rotation + positions / 4) % positions;
            case CLOCKWISE_180: return (rotation + positions / 2) % positions;
            case COUNTERCLOCKWISE_90: return (rotation + positions * 3 / 4) % positions;
            default: return rotation;
        }
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
