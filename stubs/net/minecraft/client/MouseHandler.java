// Stand-in for Minecraft's MouseHandler (host, not rebuilt): cursor moves, presses, drags and scrolls routed to the open screen (in GUI units), else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    /** The button held down since a press on a screen, or -1. */
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The cursor moved to (x, y) in window pixels. */
    public void onMove(long window, double x, double y) {
        double oldX = guiX();
        double oldY = guiY();
        this.xpos = x;
        this.ypos = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) {
                minecraft.screen.mouseDragged(guiX(), guiY(), activeButton, guiX() - oldX, guiY() - oldY);
            }
        }
    }

    /** A button event (action 1 press, 0 release) at the cursor. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (minecraft.screen != null) {
            if (action == 1) {
                activeButton = button;
                minecraft.screen.mouseClicked(guiX(), guiY(), button);
            } else {
                activeButton = -1;
                minecraft.screen.mouseReleased(guiX(), guiY(), button);
            }
            return;
        }
        InputConstants.Key k = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(k, action == 1);
        if (action == 1) {
            KeyMapping.click(k);
        }
    }

    public void onScroll(long window, double dx, double dy) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), dx, dy);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getHeight();
    }
}
