package com.example.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Vertex-coloured geometry for the world renderers: axis-aligned boxes, front-facing rectangles and
 * free quads, written into an entity-format consumer (position, colour, uv, overlay, light,
 * normal) over the plain white texture {@link #WHITE}.
 */
public final class BoxDraw {
    private BoxDraw() {
    }

    /** Texture used as a plain white base so vertex colours show unchanged (the same one
     *  HamsterDraw and SlinkyRenderer use). */
    public static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");

    /** A box between two corners, all six faces; the underside is shaded to 72 %. */
    public static void box(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                           float x1, float y1, float z1, int argb, int light) {
        // The underside gets RGB times 0.72. For example, a channel of 0x80 (128) becomes 92
        // (0x5C).
        int under = shade(argb, 0.72f);
        // Only the bottom face uses the darker colour; the other five faces use argb as given.
        quad(pose, vc, argb, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(pose, vc, under, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(pose, vc, argb, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(pose, vc, argb, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(pose, vc, argb, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(pose, vc, argb, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    /** A rectangle in the plane {@code z}, facing +Z. */
    public static void front(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1,
                             float z, int argb, int light) {
        quad(pose, vc, argb, light, 0, 0, 1, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z);
    }

    /**
     * One quad through the corners a, b, c, d, facing the normal (nx, ny, nz). The winding is taken
     * from the first two edges; when it disagrees with the normal the corners are emitted in reverse,
     * so callers may list them in either order (and draw the back face by negating the normal).
     */
    public static void quad(PoseStack.Pose pose, VertexConsumer vc, int argb, int light,
                            float nx, float ny, float nz,
                            float ax, float ay, float az, float bx, float by, float bz,
                            float cx, float cy, float cz, float dx, float dy, float dz) {
        // (b - a) x (c - a) is the normal implied by the corner order, which is compared with the
        // requested normal below.
        float ux = bx - ax, uy = by - ay, uz = bz - az;
        float wx = cx - ax, wy = cy - ay, wz = cz - az;
        float px = uy * wz - uz * wy, py = uz * wx - ux * wz, pz = ux * wy - uy * wx;
        // A non-negative dot product keeps the given order, and so does a degenerate quad with a
        // zero cross product. Otherwise the corners are written d, c, b, a.
        if (px * nx + py * ny + pz * nz >= 0) {
            vertex(pose, vc, ax, ay, az, argb, 0f, 0f, light, nx, ny, nz);
            vertex(pose, vc, bx, by, bz, argb, 0f, 1f, light, nx, ny, nz);
            vertex(pose, vc, cx, cy, cz, argb, 1f, 1f, light, nx, ny, nz);
            vertex(pose, vc, dx, dy, dz, argb, 1f, 0f, light, nx, ny, nz);
        } else {
            // Each corner keeps its own uv in both orders, so the texture mapping does not flip
            // with the winding.
            vertex(pose, vc, dx, dy, dz, argb, 1f, 0f, light, nx, ny, nz);
            vertex(pose, vc, cx, cy, cz, argb, 1f, 1f, light, nx, ny, nz);
            vertex(pose, vc, bx, by, bz, argb, 0f, 1f, light, nx, ny, nz);
            vertex(pose, vc, ax, ay, az, argb, 0f, 0f, light, nx, ny, nz);
        }
    }

    /** The colour with its RGB channels multiplied by {@code factor} (alpha kept). */
    public static int shade(int argb, float factor) {
        // The min caps channels at 255 when factor is above 1. The cast truncates, so shading by
        // 0.72 always rounds down.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, int argb,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Both the position and the normal go through the pose, so the normal stays correct after
        // the caller's rotations.
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
