// Stand-in for Minecraft's Screenshot (host, not rebuilt): a framebuffer-sized image; nothing is drawn here, so its pixels are blank.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height, false);
    }
}
