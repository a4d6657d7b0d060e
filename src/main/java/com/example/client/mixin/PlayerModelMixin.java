package com.example.client.mixin;

import com.example.ModLaserTag;
import com.example.client.SkeeThrowAnim;
import com.example.client.prize.HeldPoses;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes a player holding a {@link ModLaserTag#LASER_GUN} in either hand carry
 * it in the crossbow-hold pose via {@link AnimationUtils#animateCrossbowHold}.
 * If both hands hold one, the main arm decides which side holds the pose.
 *
 * <p>Afterwards the skee-ball throw ({@link SkeeThrowAnim}) and the held prize
 * poses ({@link HeldPoses}) are applied, and both sleeves are copied from their
 * arms so they follow the final arm rotation.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void minigamesarcade$skeeThrow(
		LivingEntity entity,
		float limbSwing,
		float limbSwingAmount,
		float ageInTicks,
		float netHeadYaw,
		float headPitch,
		CallbackInfo ci
	) {
		// Skips the pose when ageInTicks is exactly zero, so a model posed with zero age gets none
		// of the laser gun, throw or prize poses below.
		if (ageInTicks == 0.0F) return;

		PlayerModel<?> model = (PlayerModel<?>)(Object)this;

		ItemStack main = entity.getMainHandItem();
		ItemStack off = entity.getOffhandItem();
		boolean mainArmRight = entity.getMainArm() == HumanoidArm.RIGHT;
		// Maps hands to sides through the main arm, so right and left name screen sides. With a
		// left main arm, the offhand item is the right-side item.
		boolean right = (mainArmRight ? main : off).is(ModLaserTag.LASER_GUN);
		boolean left = (mainArmRight ? off : main).is(ModLaserTag.LASER_GUN);
		if ((right || left) && !entity.isUsingItem() && model.attackTime <= 0.0F && !entity.isPassenger()) {
			// The right side holds the pose if only it has a gun, or if both do and the main arm
			// is right. Example: both hands armed with a left main arm gives false.
			boolean rightHanded = right && (!left || mainArmRight);
			AnimationUtils.animateCrossbowHold(model.rightArm, model.leftArm, model.head, rightHanded);
		}

		// Runs after the crossbow pose so the throw and prize poses can override its arm
		// rotations.
		SkeeThrowAnim.apply(entity, model);
		HeldPoses.thirdPerson(entity, model);

		// Sleeves are copied last; copying earlier would leave them at the rotation before the
		// later poses.
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftSleeve.copyFrom(model.leftArm);
	}
}
