/*
 * Maps items to custom armor renderers in one shared concurrent map. ClientPlatform's armor layer
 * looks up the stack in each armor slot here and calls the matching renderer with the parent
 * humanoid model.
 */
package com.example.client.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public interface ArmorRenderer {
	void render(PoseStack poseStack, MultiBufferSource buffers, ItemStack stack, LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<LivingEntity> model);

	/**
	 * Registering the same item again replaces its earlier renderer, because put overwrites the
	 * key.
	 */
	Map<Item, ArmorRenderer> RENDERERS = new ConcurrentHashMap<>();

	static void register(ArmorRenderer renderer, ItemLike... items) {
		for (ItemLike item : items) RENDERERS.put(item.asItem(), renderer);
	}

	/**
	 * Empty stacks give null without a map lookup, and unregistered items also give null, so
	 * callers must check for null.
	 */
	static @Nullable ArmorRenderer get(ItemStack stack) {
		return stack.isEmpty() ? null : RENDERERS.get(stack.getItem());
	}
}
