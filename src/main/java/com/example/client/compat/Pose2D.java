package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * 2D-only view of a {@link PoseStack}: translations and scales leave z
 * untouched and rotation is about the z axis.
 */
public final class Pose2D {

    /**
     * Not final, so bind can re-attach the view to another stack.
     */
    private PoseStack stack;

    Pose2D(final PoseStack stack) {
        this.stack = stack;
    }

    /** Re-attach to another pose stack. */
    void bind(final PoseStack stack) {
        // Later calls act on the new stack; matrices already pushed on the old one are left as
        // they are.
        this.stack = stack;
    }

    /** The wrapped stack. */
    public PoseStack raw() {
        return stack;
    }

    public Pose2D pushMatrix() {
        stack.pushPose();
        return this;
    }

    public Pose2D popMatrix() {
        // Each pop must pair with an earlier pushMatrix on the same stack.
        stack.popPose();
        return this;
    }

    public Pose2D translate(final float x, final float y) {
        // z is 0 so depth is unchanged.
        stack.translate(x, y, 0);
        return this;
    }

    public Pose2D scale(final float x, final float y) {
        // z scale is 1 so depth is kept.
        stack.scale(x, y, 1);
        return this;
    }

    public Pose2D scale(final float s) {
        stack.scale(s, s, 1);
        return this;
    }

    public Pose2D rotate(final float radians) {
        // Positive z-axis rotation, in radians.
        stack.mulPose(Axis.ZP.rotation(radians));
        return this;
    }
}
