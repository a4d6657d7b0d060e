// Stand-in for Minecraft's MouseHandler (host, not rebuilt): cursor moves, presses, drags and scrolls routed to the open screen (in GUI units), else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button event (action 1 press, 0 release) at the cursor. */
    public void onPress(long window, int button, int action, int modifiers) {
        double x = xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
        double y = ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getHeight();
        if (minecraft.screen == null) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == 1);
        } else if (action == 1) {
            minecraft.screen.mouseClicked(x, y, button);
        } else {
            minecraft.screen.mouseReleased(x, y, button);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
