// Stand-in for Minecraft's AbstractTexture (host, not rebuilt): a texture the texture manager holds; no GL object.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
