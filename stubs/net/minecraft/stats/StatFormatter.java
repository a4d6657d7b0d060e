// Stand-in for Minecraft's StatFormatter (host, not rebuilt): turns a stat value into text.
package net.minecraft.stats;

@FunctionalInterface
public interface StatFormatter {
    /**
     * Minecraft groups digits here; this stub does not, so 1234567 gives "1234567".
     */
    StatFormatter DEFAULT = String::valueOf;

    String format(int value);
}
