// Stand-in for Blaze3d's GlConst (host, not rebuilt): the OpenGL constants the mod names.
package com.mojang.blaze3d.platform;

public final class GlConst {
    public static final int GL_READ_FRAMEBUFFER = 36008;

    private GlConst() {
    }
}
