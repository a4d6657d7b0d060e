// Stand-in for Minecraft's PauseScreen (host, not rebuilt): the game menu opened by Escape; no buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        // Always titled menu.game here; Minecraft uses menu.paused when showPauseMenu is false.
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }
}
