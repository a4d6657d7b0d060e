// Stand-in for Minecraft's MouseHandler (host, not rebuilt): cursor moves, presses, drags and scrolls routed to the open screen (in GUI units), else to the key mappings.
package net.minecraft.client;


public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
