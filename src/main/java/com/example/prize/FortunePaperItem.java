/*
 * Creates and displays paper slips that carry a randomly drawn fortune. Fortune.random draws the
 * data, of() attaches it to a new stack as the FORTUNE component, and both the tooltip and
 * right-click read it back from the stack. CODEC and STREAM_CODEC let the component be saved and
 * sent over the network. A stored index is wrapped into the range of fortune texts, so any int
 * resolves to a valid translation key.
 */
package com.example.prize;

import com.example.compat.Interact;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A strip of paper with a printed fortune and lucky numbers, stored on the
 * stack as a {@link Fortune} component.
 */
public class FortunePaperItem extends Item {
	/** Number of fortune texts available. */
	public static final int FORTUNES = 24;

	/** A fortune: an index into the fortune texts plus six distinct, sorted
	 *  lucky numbers from 1 to 49. */
	public record Fortune(int index, List<Integer> numbers) {
		/** How many lucky numbers are picked; the pool is [1..{@link #POOL_SIZE}]. */
		public static final int PICKS = 6;
		public static final int POOL_SIZE = 49;

		/**
		 * Decoding rebuilds the record exactly as stored. The six distinct, sorted numbers come
		 * from random(), not from this codec.
		 */
		public static final Codec<Fortune> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.INT.fieldOf("index").forGetter(Fortune::index),
				Codec.INT.listOf().fieldOf("numbers").forGetter(Fortune::numbers)
		).apply(i, Fortune::new));
		/**
		 * Writes the index as a var-int, then the numbers as a var-int list, in the same order the
		 * constructor takes them.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Fortune> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Fortune::index,
				ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Fortune::numbers,
				Fortune::new
		);

		public static Fortune random(RandomSource r) {
			// The TreeSet drops repeated draws and keeps the values ascending, so the loop runs
			// until six different numbers have been drawn.
			TreeSet<Integer> picked = new TreeSet<>();
			while (picked.size() < PICKS) {
				// nextInt(49) gives 0..48, so adding 1 yields 1..49.
				picked.add(1 + r.nextInt(POOL_SIZE));
			}
			// Copies the set in ascending order into an unmodifiable list.
			List<Integer> numbers = List.copyOf(picked);
			return new Fortune(r.nextInt(FORTUNES), numbers);
		}

		public Component text() {
			// floorMod keeps the key suffix within 0..23 even for decoded out-of-range indices.
			// For example, -1 becomes 23 and 25 becomes 1.
			return Component.translatable("item.minigamesarcade.fortune_cookie.fortune." + Math.floorMod(index, FORTUNES));
		}

		/** The lucky numbers, separated by two spaces. */
		public String numbersText() {
			// For example, [3, 11, 27] becomes "3  11  27".
			return numbers.stream().map(String::valueOf).collect(Collectors.joining("  "));
		}
	}

	public FortunePaperItem(Properties properties) {
		super(properties);
	}

	/** A paper bearing {@code fortune}. */
	public static ItemStack of(Fortune fortune) {
		ItemStack stack = new ItemStack(ModPrizes.FORTUNE_PAPER);
		stack.set(ModPrizes.FORTUNE, fortune);
		return stack;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> compatTooltip, TooltipFlag flag) {
		// Adapts the tooltip list to a Consumer so that each line below is appended in order.
		Consumer<Component> tooltip = compatTooltip::add;
		Fortune fortune = stack.get(ModPrizes.FORTUNE);
		// A stack without the component shows a blank-paper line instead of a fortune.
		if (fortune == null) {
			tooltip.accept(Component.translatable("item.minigamesarcade.fortune_paper.blank")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			return;
		}
		tooltip.accept(Component.literal("“").append(fortune.text()).append("”")
				.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
		tooltip.accept(Component.translatable("item.minigamesarcade.fortune_paper.lucky", fortune.numbersText())
				.withStyle(ChatFormatting.RED));
	}

	/** Right-click: show the fortune on the action bar. */
	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// Only the server side shows the message, plays the sound and starts the cooldown. Both
		// sides still return SUCCESS, even when there is no fortune.
		Fortune fortune = player.getItemInHand(hand).get(ModPrizes.FORTUNE);
		if (fortune != null && level instanceof ServerLevel server) {
			// The true flag sends the quoted fortune to the action bar rather than to chat.
			player.displayClientMessage(
					Component.literal("“").append(fortune.text()).append("”")
							.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
					true
			);
			server.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 1.3F);
			// 20 ticks of cooldown stops repeated right-clicks from spamming the message and
			// sound.
			player.getCooldowns().addCooldown(player.getItemInHand(hand).getItem(), 20);
		}
		return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
	}
}
