package com.example.client.prize;

import com.example.prize.HeldUse;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Poses for toys that are held while used — items implementing {@link HeldUse}.
 * Each {@link HeldUse.Style} gets its own first-person item offset and third-person arm pose:
 *
 * <ul>
 *   <li>{@link HeldUse.Style#LICK}: held near the mouth with a repeating lick stroke.</li>
 *   <li>{@link HeldUse.Style#TOOT}: raised to the mouth with a fast buzz.</li>
 *   <li>{@link HeldUse.Style#SHAKE}: shaken with a rattle that grows over the first ticks.</li>
 * </ul>
 */
public final class HeldPoses {

    private HeldPoses() {}

    private static HeldUse.@Nullable Style style(ItemStack stack) {
        return stack.getItem() instanceof HeldUse h ? h.heldStyle() : null;
    }

    /** Offsets the held item in first person while it is being used. */
    public static void firstPerson(LivingEntity entity, ItemStack stack,
                                   ItemDisplayContext context, PoseStack pose) {
        // Only the exact stack being used is offset. A copy of the same item in the other hand
        // stays still.
        if (!context.firstPerson() || !entity.isUsingItem() || entity.getUseItem() != stack) {
            return;
        }
        HeldUse.Style style = style(stack);
        if (style == null) {
            return;
        }
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float t = entity.getTicksUsingItem() + partial;
        // Mirrors the x offsets and z roll for the left hand.
        float side = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ? 1F : -1F;
        // Both first- and third-person poses blend in with this same 5-tick smoothstep.
        float in = ease(Mth.clamp(t / 5F, 0F, 1F)); // eased entry over the first 5 ticks

        switch (style) {
            case LICK -> {
                // A 16-tick lick cycle: the item bobs with the stroke and presses toward the mouth.
                float phase = (t % 16F) / 16F;
                float stroke = (float) Math.sin(phase * Math.PI * 2);
                // This is the sine shifted by a quarter cycle with negatives clipped, so press is
                // non-zero only during half of each 16-tick cycle.
                float press = (float) Math.max(0, Math.sin(phase * Math.PI * 2 - Math.PI / 2));
                pose.translate(-0.5F * side * in, (-0.13F + 0.05F * stroke) * in, (0.14F + 0.07F * press) * in);
                pose.mulPose(Axis.XP.rotationDegrees(-14F * press * in)); // tips toward the mouth on each lick
                pose.mulPose(Axis.ZP.rotationDegrees(side * 6F * stroke * in));
            }
            case TOOT -> {
                // Raised to the mouth with a small fast buzz.
                float buzz = 0.006F * in;
                pose.translate(-0.48F * side * in + buzz * (float) Math.sin(t * 9.1F), 0.26F * in + buzz * (float) Math.sin(t * 12.7F), 0.20F * in);
            }
            case SHAKE -> {
                // A shake that grows over the first 6 ticks of use.
                float amp = Mth.clamp(t / 6F, 0F, 1F);
                pose.translate(-0.22F * side * in + 0.07F * amp * (float) Math.sin(t * 2.3F), 0.12F * in + 0.05F * amp * (float) Math.sin(t * 4.6F + 1F), 0.08F * in);
                pose.mulPose(Axis.ZP.rotationDegrees(20F * amp * (float) Math.sin(t * 2.3F)));
                pose.mulPose(Axis.XP.rotationDegrees(10F * amp * (float) Math.sin(t * 4.6F)));
            }
            default -> {
            }
        }
    }

    /** Poses the using arm (and for licking, the head) of a humanoid model. */
    public static void thirdPerson(LivingEntity entity, HumanoidModel<?> model) {
        if (!entity.isUsingItem()) {
            return;
        }
        // Resolves the hand to a model side, so a left-handed player's main hand poses the left
        // arm.
        HumanoidArm arm = entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? entity.getMainArm()
                : entity.getMainArm().getOpposite();
        HeldUse.Style style = style(entity.getUseItem());
        if (style == null) {
            return;
        }
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float t = entity.getTicksUsingItem() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float in = ease(Mth.clamp(t / 5F, 0F, 1F));
        // The clamp keeps the arm within reach of the mouth when the player looks far up or down.
        float headPitch = Mth.clamp(model.head.xRot, -1.2F, 1.2F);

        switch (style) {
            case LICK -> {
                // Arm raised toward the mouth, following the head, twitching on the stroke.
                float phase = (t % 16F) / 16F;
                float stroke = (float) Math.sin(phase * Math.PI * 2);
                // Lerping from the animation's existing angle lets the pose blend in over the
                // 5-tick entry instead of snapping.
                part.xRot = Mth.lerp(in, part.xRot, headPitch * 0.6F - 1.05F + 0.12F * stroke);
                part.yRot = Mth.lerp(in, part.yRot, model.head.yRot - side * 0.42F);
                part.zRot = Mth.lerp(in, part.zRot, 0F);
                // This adds to the head pitch the model already set, so it must run after the head
                // is posed for the frame.
                model.head.xRot += 0.10F * (float) Math.max(0, Math.sin(phase * Math.PI * 2 - Math.PI / 2)) * in; // head dips on each lick
            }
            case TOOT -> {
                float buzz = 0.02F * (float) Math.sin(t * 11F);
                part.xRot = Mth.lerp(in, part.xRot, headPitch - 1.48F + buzz);
                part.yRot = Mth.lerp(in, part.yRot, model.head.yRot - side * 0.52F);
                part.zRot = Mth.lerp(in, part.zRot, 0F);
            }
            case SHAKE -> {
                float amp = Mth.clamp(t / 6F, 0F, 1F);
                // SHAKE sets the angles outright, with no lerp, so the arm jumps to the shake pose
                // on the first tick.
                part.xRot = -0.95F + 0.40F * amp * (float) Math.sin(t * 2.3F);
                part.yRot = -side * 0.25F;
                part.zRot = side * 0.12F * amp * (float) Math.sin(t * 4.6F);
            }
            default -> {
            }
        }
    }

    /** Smoothstep. */
    private static float ease(float x) {
        // Smoothstep: zero slope at both ends; ease(0.5) = 0.5.
        return x * x * (3F - 2F * x);
    }
}
