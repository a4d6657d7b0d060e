/*
 * Hooks the first-person item renderer so that, before each held item is drawn,
 * HeldPoses.firstPerson gets the entity, stack, display context and pose stack and can adjust the
 * pose for that item.
 */
package com.example.client.mixin;

import com.example.client.prize.HeldPoses;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the held prize poses ({@link HeldPoses#firstPerson}) to the item drawn in first person. */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
	/**
	 * Injected at HEAD and not cancellable, so any change HeldPoses makes to the pose stack
	 * applies to everything renderItem then draws, and the normal drawing still runs.
	 */
	@Inject(method = "renderItem", at = @At("HEAD"))
	private void minigamesarcade$heldPose(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
			boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
		HeldPoses.firstPerson(entity, stack, context, pose);
	}
}
