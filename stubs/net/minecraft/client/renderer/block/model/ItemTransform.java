// Stand-in for Minecraft's ItemTransform (host, not rebuilt): a display transform; the stand-in models only have the identity one.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform();

    public void apply(boolean leftHand, PoseStack poseStack) {
    }
}
