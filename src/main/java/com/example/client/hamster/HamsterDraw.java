/*
 * Turns the box and blade calls made by HamsterShape.build into coloured, lit quads in a vertex
 * consumer. draw creates one short-lived instance holding the pose, consumer, light and placement,
 * and hands it to build as its output. Each box or blade becomes quads; quad orders the corners to
 * match the stated normal, then vertex tilts the point by pitch, turns it by the facing cos/sin,
 * scales it and offsets it into place. The lift value is state shared across calls and offsets
 * every later box and blade until it is changed.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Draws the hamster model built by HamsterShape into a vertex consumer at a given placement. */
public final class HamsterDraw implements HamsterShape.Out {
    /**
     * Texture used for the solid quads; each quad spans the full 0..1 UV range.
     */
    public static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");

    /** Where the hamster sits in world space: position + facing + bake scale.
     *  pitch (rad) tilts the model back about the chest before placement — 0 = upright. */
    public record Placement(float x, float y, float z, float cos, float sin, float scale,
                            float pitch) {
        /**
         * Builds an upright placement; with pitch 0, vertex skips the tilt step entirely.
         */
        public Placement(float x, float y, float z, float cos, float sin, float scale) {
            this(x, y, z, cos, sin, scale, 0f);
        }
    }

    private final PoseStack.Pose pose;
    private final VertexConsumer vc;
    private final int light;
    private final Placement at;
    /**
     * Height offset in model units; it is not reset between calls, so it carries over until lift
     * is called again.
     */
    private float lift;

    private HamsterDraw(PoseStack.Pose pose, VertexConsumer vc, int light, Placement at) {
        this.pose = pose;
        this.vc = vc;
        this.light = light;
        this.at = at;
    }

    /**
     * A fresh instance per call means lift starts at 0 for each hamster drawn.
     */
    public static void draw(PoseStack.Pose pose, VertexConsumer vc, int light,
                            Placement at, HamsterLook look, int wins,
                            float stride, float runF, float time) {
        HamsterShape.build(new HamsterDraw(pose, vc, light, at),
                look, wins, stride, runF, time);
    }

    // ----- HamsterShape.Out -----
    @Override public void lift(float dy) { this.lift = dy; }

    @Override public void box(float x0, float y0, float z0, float x1, float y1, float z1, int c) {
        float Y0 = y0 + lift, Y1 = y1 + lift;     // lift raises the whole box
        quad(c, 0, 1, 0, x0, Y1, z0, x0, Y1, z1, x1, Y1, z1, x1, Y1, z0);     // top
        // The bottom face is darkened to 72% so the underside reads as shadowed, while the top and
        // sides keep full colour.
        quad(shade(c, 0.72f), 0, -1, 0, x0, Y0, z0, x1, Y0, z0, x1, Y0, z1, x0, Y0, z1);
        quad(c, 0, 0, -1, x0, Y0, z0, x0, Y1, z0, x1, Y1, z0, x1, Y0, z0);     // -Z
        quad(c, 0, 0, 1, x0, Y0, z1, x1, Y0, z1, x1, Y1, z1, x0, Y1, z1);      // +Z
        quad(c, -1, 0, 0, x0, Y0, z0, x0, Y0, z1, x0, Y1, z1, x0, Y1, z0);
        quad(c, 1, 0, 0, x1, Y0, z0, x1, Y1, z0, x1, Y1, z1, x1, Y0, z1);
    }

    @Override public void blade(float cx, float y, float cz, float ang,
                                float len, float width, int c) {
        float dx = (float) Math.cos(ang), dz = (float) Math.sin(ang);
        float wx = -dz * width,           wz = dx * width;     // perpendicular half-extent
        float y2 = y + lift;
        // A flat rectangle of half-length len along ang and half-width width, emitted twice with
        // up and down normals over the same corners; quad reverses one copy, so both faces are
        // visible.
        quad(c,      0, 1, 0, cx-dx*len-wx, y2, cz-dz*len-wz, cx-dx*len+wx, y2, cz-dz*len+wz,
                              cx+dx*len+wx, y2, cz+dz*len+wz, cx+dx*len-wx, y2, cz+dz*len-wz);
        quad(c,      0,-1, 0, cx-dx*len-wx, y2, cz-dz*len-wz, cx-dx*len+wx, y2, cz-dz*len+wz,
                              cx+dx*len+wx, y2, cz+dz*len+wz, cx+dx*len-wx, y2, cz+dz*len-wz);
    }

    /**
     * Scales each RGB channel by k, truncates, and forces opaque alpha; for example, 0xFF6496C8 at
     * 0.72 gives channels 72, 108, 144.
     */
    private static int shade(int c, float k) {
        int r = (int)(((c>>16)&0xFF)*k), g = (int)(((c>>8)&0xFF)*k), b = (int)((c&0xFF)*k);
        return 0xFF000000 | (r<<16) | (g<<8) | b;
    }

    private void quad(int argb, float nx, float ny, float nz,
                      float x0, float y0, float z0, float x1, float y1, float z1,
                      float x2, float y2, float z2, float x3, float y3, float z3) {
        // The cross product of the first two edges shows which way the corner order faces; if it
        // opposes the stated normal, the corners are emitted in reverse so the winding matches the
        // normal.
        float ux=x1-x0, uy=y1-y0, uz=z1-z0, vx=x2-x0, vy=y2-y0, vz=z2-z0;
        float wx=uy*vz-uz*vy, wy=uz*vx-ux*vz, wz=ux*vy-uy*vx;
        float rx = nx*at.cos + nz*at.sin, rz = -nx*at.sin + nz*at.cos;   // facing-turned
        if (wx*nx + wy*ny + wz*nz >= 0) {
            vertex(x0,y0,z0,argb,0f,0f,rx,ny,rz); vertex(x1,y1,z1,argb,0f,1f,rx,ny,rz);
            vertex(x2,y2,z2,argb,1f,1f,rx,ny,rz); vertex(x3,y3,z3,argb,1f,0f,rx,ny,rz);
        } else {
            vertex(x3,y3,z3,argb,1f,0f,rx,ny,rz); vertex(x2,y2,z2,argb,1f,1f,rx,ny,rz);
            vertex(x1,y1,z1,argb,0f,1f,rx,ny,rz); vertex(x0,y0,z0,argb,0f,0f,rx,ny,rz);
        }
    }
    private void vertex(float x, float y, float z, int argb, float u, float v,
                        float nx, float ny, float nz) {
        // Rotates y and z about the axis at y 1.4, z 0; with pitch π/2, a point at y 2.4, z 0
        // moves to y 1.4, z -1.
        if (at.pitch != 0f) {                           // tilt back about the chest
            float pc = (float) Math.cos(at.pitch), ps = (float) Math.sin(at.pitch);
            float py = y - 1.4f;
            y = 1.4f + py * pc + z * ps;
            z = -py * ps + z * pc;
        }
        // x and z are turned about Y by the facing and scaled, while y is only scaled; with cos 0
        // and sin -1, a model point at x 1 lands at wz = at.z + scale.
        float wx = at.x + (x*at.cos + z*at.sin) * at.scale;
        float wy = at.y + y * at.scale;
        float wz = at.z + (-x*at.sin + z*at.cos) * at.scale;
        vc.addVertex(pose, wx, wy, wz).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
