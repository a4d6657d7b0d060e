// Stand-in for Minecraft's FloatTag (host, not rebuilt): one float NBT value.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public String getAsString() { return value + "f"; }
}
