/*
 * Handles a lollipop whose remaining durability sets how long one held use lasts. getUseDuration
 * turns the licks that are left into ticks. onUseTick licks once every 16 ticks on the server and
 * adds one damage each time. finishUsingItem then runs when the use completes: it consumes one
 * lollipop and hands back a stick. Damage is capped one below the maximum, so licking alone never
 * destroys the stack.
 */
package com.example.prize;

import com.example.arcade.ArcadeProgress;
import com.example.compat.Interact;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A jumbo lollipop licked while the use key is held. Each lick plays a sound,
 * shows crumbs, feeds the player a little and wears the lollipop down. When
 * it is finished, a stick is left behind.
 */
public class LollipopItem extends NoveltyItem implements HeldUse {
	public static final int LICKS = 24;
	private static final int TICKS_PER_LICK = 16;

	public LollipopItem(Properties properties) {
		super(properties);
	}

	@Override
	public Style heldStyle() {
		return Style.LICK;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		player.startUsingItem(hand);
		return Interact.holder(InteractionResult.CONSUME, player.getItemInHand(hand));
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// For example, with max damage 24 and damage 10, this gives 14 × 16 = 224 ticks. Fully
		// worn stacks still get 16.
		return Math.max(1, stack.getMaxDamage() - stack.getDamageValue()) * TICKS_PER_LICK;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// Each lick adds damage, which cuts the recomputed duration by exactly 16. So used drops
		// by 16 while remaining keeps counting down. used therefore reaches 8 again sixteen ticks
		// later, and licks stay evenly spaced.
		int used = getUseDuration(stack, entity) - remaining;
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		// Fires at the midpoint of each 16-tick interval, when used is 8.
		if (used % TICKS_PER_LICK == TICKS_PER_LICK / 2) {
			lick(server, entity, stack);
			// Stops at max − 1 so the stack is never broken by damage.
			if (stack.getDamageValue() < stack.getMaxDamage() - 1) {
				stack.setDamageValue(stack.getDamageValue() + 1);
			}
		}
	}

	private void lick(ServerLevel server, LivingEntity entity, ItemStack stack) {
		Vec3 mouth = entity.getEyePosition().add(entity.getLookAngle().scale(0.45)).add(0, -0.15, 0);
		server.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.HONEY_DRINK, SoundSource.PLAYERS,
				0.45F, 1.5F + server.getRandom().nextFloat() * 0.3F);
		// Three crumbs of the lollipop's own item texture spawn at the mouth position.
		server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(this)),
				mouth.x, mouth.y, mouth.z, 3, 0.05, 0.05, 0.05, 0.02);
		if (entity instanceof Player player) {
			// Each lick restores one food point.
			player.getFoodData().eat(1, 0.6F);
		}
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (level instanceof ServerLevel server) {
			server.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
					SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.6F, 1.1F);
			if (entity instanceof Player player) {
				player.displayClientMessage(
						Component.translatable("item.minigamesarcade.jumbo_lollipop.finished")
								.withStyle(ChatFormatting.LIGHT_PURPLE),
						true
				);
			}
			if (entity instanceof ServerPlayer sp) {
				ArcadeProgress.award(sp, "down_to_the_stick", "licked");
			}
		}
		// Players with infinite materials keep the lollipop and receive no stick.
		if (entity instanceof Player player && player.hasInfiniteMaterials()) {
			return stack;
		}
		stack.shrink(1);
		ItemStack stick = new ItemStack(Items.STICK);
		if (stack.isEmpty()) {
			// The last lollipop is replaced in hand by the stick.
			return stick;
		}
		// Lollipops are still left in the stack, so the stick goes to the inventory or is dropped.
		if (entity instanceof Player player1 && !player1.getInventory().add(stick)) {
			// When the inventory is full, the stick is dropped.
			player1.drop(stick, false);
		}
		return stack;
	}
}
