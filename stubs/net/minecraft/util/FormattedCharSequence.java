// Stand-in for Minecraft's FormattedCharSequence (host, not rebuilt): styled text handed code point by code point to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        // The position counts code points here, while Minecraft passes the char index, which skips
        // two for a surrogate pair.
        return sink -> {
            int i = 0;
            for (int cp : text.codePoints().toArray()) {
                if (!sink.accept(i++, style, cp)) return false;
            }
            return true;
        };
    }
}
