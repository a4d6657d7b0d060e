// Stand-in for Minecraft's Toast (host, not rebuilt): a pop-up notification.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
