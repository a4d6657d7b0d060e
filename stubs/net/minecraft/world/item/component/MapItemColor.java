// Stand-in for Minecraft's MapItemColor (host, not rebuilt): the tint of a filled map item.
package net.minecraft.world.item.component;

public record MapItemColor(int rgb) {
    public static final MapItemColor DEFAULT = new MapItemColor(4603950);
}
