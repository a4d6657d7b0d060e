// Stand-in for Minecraft's ExtraCodecs (host, not rebuilt): the extra codecs the mod uses.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE, "Value must be positive");

    private ExtraCodecs() {
    }

    private static Codec<Integer> intRange(int min, int max, String message) {
        return Codec.INT.validate(i -> i >= min && i <= max ? DataResult.success(i) : DataResult.error(() -> message + ": " + i));
    }
}
