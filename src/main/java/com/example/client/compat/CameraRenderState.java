/*
 * Single shared camera-position holder, overwritten by each immediate block-entity render.
 */
package com.example.client.compat;

import net.minecraft.world.phys.Vec3;

public final class CameraRenderState {

    public static final CameraRenderState INSTANCE = new CameraRenderState();

    public Vec3 pos = Vec3.ZERO;
}
