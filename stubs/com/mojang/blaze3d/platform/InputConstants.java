// Stand-in for Blaze3d's InputConstants (host, not rebuilt): GLFW key codes and the keyboard/mouse key identities.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int KEY_SPACE = 32;
    public static final int KEY_RETURN = 257;
    public static final int KEY_LSHIFT = 340;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Prints type and code; Blaze3d's Key prints its name, such as key.keyboard.a.
         */
        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
