// Stand-in for Minecraft's MouseHandler (host, not rebuilt): the cursor, and button presses with no screen open set the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button event (action 1 press, 0 release) with no screen open: the bound mappings follow it. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (minecraft.screen == null) {
            // The window argument is ignored; the real handler drops events from other windows.
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == 1);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
