// Stand-in for Blaze3d's GlStateManager (host, not rebuilt): GL state calls accepted and not made (no GL here).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }
}
