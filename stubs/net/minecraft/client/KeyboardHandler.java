// Stand-in for Minecraft's KeyboardHandler (host, not rebuilt): key events routed to the open screen, else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event (action 1 press, 2 repeat, 0 release), as GLFW reports it. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (minecraft.screen == null) {
            KeyMapping.set(key == InputConstants.UNKNOWN.getValue() ? InputConstants.Type.SCANCODE.getOrCreate(scancode)
                    : InputConstants.Type.KEYSYM.getOrCreate(key), action != 0);
        } else if (action != 0) {
            minecraft.screen.keyPressed(key, scancode, modifiers);
        } else {
            minecraft.screen.keyReleased(key, scancode, modifiers);
        }
    }
}
