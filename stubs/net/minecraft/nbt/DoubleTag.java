// Stand-in for Minecraft's DoubleTag (host, not rebuilt): one double NBT value.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public String getAsString() { return value + "d"; }
}
