// Stand-in for Minecraft's DataFixTypes (host, not rebuilt): the data-fix kinds, named only (no data fixing is done).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_SCOREBOARD
}
