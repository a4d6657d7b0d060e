package com.example.client.spectate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A screen whose game is being broadcast to anyone watching the console.
 */
public interface Streamable {
    /**
     * The machine being played, or {@code null} if this is not a stream.
     */
    @Nullable
    BlockPos streamPos();

    /**
     * Which game, for the list.
     */
    default String streamGame() {
        BlockPos pos = streamPos();
        Minecraft mc = Minecraft.getInstance();
        if (pos == null || mc.level == null) return "";
        // Uses the block's description id as the game key; an empty string when no world is
        // loaded.
        return mc.level.getBlockState(pos).getBlock().getDescriptionId();
    }

    /**
     * The GUI-coordinate rectangle to capture: {@code {x, y, w, h}}.
     */
    default int[] streamRect() {
        Minecraft mc = Minecraft.getInstance();
        // Defaults to the whole GUI-scaled window, starting at the top-left corner.
        return new int[]{0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()};
    }
}
