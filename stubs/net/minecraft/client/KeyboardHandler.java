// Stand-in for Minecraft's KeyboardHandler (host, not rebuilt): key and character events routed to the open screen, else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event (action 1 press, 2 repeat, 0 release), as GLFW would report it. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (minecraft.screen != null) {
            if (action == 0) {
                minecraft.screen.keyReleased(key, scancode, modifiers);
            } else {
                minecraft.screen.keyPressed(key, scancode, modifiers);
            }
            return;
        }
        InputConstants.Key k = InputConstants.getKey(key, scancode);
        if (action == 0) {
            KeyMapping.set(k, false);
        } else {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
            if (key == InputConstants.KEY_ESCAPE && action == 1) {
                minecraft.pauseGame(false);
            }
        }
    }

    /** A typed character, handed to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null && Character.charCount(codePoint) == 1) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        }
    }
}
