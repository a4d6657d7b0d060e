// Stand-in for Minecraft's KeyboardHandler (host, not rebuilt): key events with no screen open set the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event (action 1 press, 2 repeat, 0 release) with no screen open, as GLFW reports it: the bound mappings follow it. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (minecraft.screen == null) {
            // Looks up by key code only; the real handler falls back to the scancode when the key
            // code is unknown.
            KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), action != 0);
        }
    }
}
