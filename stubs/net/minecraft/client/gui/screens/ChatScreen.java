// Stand-in for Minecraft's ChatScreen (host, not rebuilt): the chat input screen, holding its initial text.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Has no widgets here; Minecraft's ChatScreen builds its input box from the initial text in init.
 */
public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }
}
