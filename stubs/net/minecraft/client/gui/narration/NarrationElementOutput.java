// Stand-in for Minecraft's NarrationElementOutput (host, not rebuilt): where widgets put their narration; nothing is narrated.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String type, Component text);
}
