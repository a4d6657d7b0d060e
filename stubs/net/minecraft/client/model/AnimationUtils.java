// Stand-in for Minecraft's AnimationUtils (host, not rebuilt): the two-handed crossbow hold pose, aimed along the head.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public final class AnimationUtils {
    private AnimationUtils() {
    }

    /** Both arms raised toward the look direction; the holding arm straight, the other reaching across. */
    public static void animateCrossbowHold(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart holding = rightHanded ? rightArm : leftArm;
        ModelPart support = rightHanded ? leftArm : rightArm;
        float side = rightHanded ? 1.0F : -1.0F;
        holding.yRot = (rightHanded ? -0.3F : 0.3F) + head.yRot;
        support.yRot = side * 0.6F + head.yRot;
        holding.xRot = -(float) Math.PI / 2F + head.xRot + 0.1F;
        support.xRot = -1.5F + head.xRot;
    }
}
