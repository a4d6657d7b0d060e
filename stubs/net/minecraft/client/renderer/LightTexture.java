// Stand-in for Minecraft's LightTexture (host, not rebuilt): the packed light value for full brightness.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {
    }
}
