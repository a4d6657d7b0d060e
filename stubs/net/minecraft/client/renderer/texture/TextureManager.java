// Stand-in for Minecraft's TextureManager (host, not rebuilt): textures registered and released by id, kept in a map.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) {
            old.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation id) {
        // An unknown id gives null in this stub; Minecraft creates and registers a texture for it.
        return byId.get(id);
    }
}
