// Stand-in for Minecraft's Component (host, not rebuilt): literal or translatable text with args, style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** Shows the fallback, since no language file is shipped. */
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(fallback, key, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** Literal text or a translatable's fallback, else the translation key followed by its args in brackets; then the siblings. */
    String getString();

    MutableComponent plainCopy();

    MutableComponent copy();

    /** The text as a styled character sequence (left to right, the component's own style). */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        // Siblings take this style here; Minecraft keeps each part's own style.
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }
}
