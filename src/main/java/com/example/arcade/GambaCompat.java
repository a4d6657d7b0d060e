package com.example.arcade;

import com.example.network.ArcadeNetworking;
import com.example.platform.FabricLoader;

import java.security.SecureRandom;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integration with the Gamba mod: arcade wins can drop a Gamba
 * case — mostly Wooden, sometimes Copper, occasionally Ender. Items are
 * resolved through the registry, so nothing happens when Gamba is absent.
 */
public final class GambaCompat {
    private GambaCompat() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The three crates Gamba registers. */
    public enum Crate {
        WOODEN("wooden_case", "common", ChatFormatting.WHITE),
        COPPER("copper_case", "rare", ChatFormatting.BLUE),
        ENDER("ender_case", "legendary", ChatFormatting.GOLD);

        public final String path;
        /** Case-quality rating for the prize listing ("common"/"rare"/"legendary"). */
        public final String rarity;
        public final ChatFormatting color;

        Crate(String path, String rarity, ChatFormatting color) {
            this.path = path;
            this.rarity = rarity;
            this.color = color;
        }

        public ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath("gamba", path);
        }

        /** Prize-listing id for this crate (also how {@link #isGambaPrize} finds it). */
        public String prizeId() {
            return PRIZE_PREFIX + path;
        }

        /** The registered item, or null when Gamba isn't loaded or doesn't ship this crate. */
        @Nullable
        public Item item() {
            if (!active()) return null;
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id());
            return item.orElse(null);
        }

        public boolean available() {
            return item() != null;
        }

        /** The crate as a stack, or EMPTY when unavailable. */
        public ItemStack stack(int count) {
            Item item = item();
            return item == null ? ItemStack.EMPTY : new ItemStack(item, count);
        }
    }

    /** Prize-listing ids for Gamba crates are "gamba_" + the item path. */
    private static final String PRIZE_PREFIX = "gamba_";

    @Nullable
    private static Boolean loaded;

    /** True when Gamba is installed (cached after the first check). */
    public static boolean active() {
        // Cached on first call; a loader answer that changes later is never seen again in this
        // process.
        if (loaded == null) loaded = FabricLoader.getInstance().isModLoaded("gamba");
        return loaded;
    }

    /** True for prizes in the listing that are Gamba crates (see {@code Crate.prizeId}). */
    public static boolean isGambaPrize(String prizeId) {
        return prizeId != null && prizeId.startsWith(PRIZE_PREFIX);
    }

    /** Which kind of win the bonus is rolled for; selects the crate odds. */
    public enum Occasion {
        TOP_TIER,
        JACKPOT
    }

    /** Whether bonus crates can be granted at all: true when Gamba is loaded and the run isn't free. */
    public static boolean eligible(boolean free) {
        // Creative and free runs never get crates.
        return !free && active();
    }

    /**
     * Rolls a Gamba crate bonus, with odds by {@link Occasion}: top-tier runs
     * roll {@code GAMBA_TOP_TIER_WEIGHTS} at a 35% chance; jackpots always
     * roll {@code GAMBA_JACKPOT_WEIGHTS}. No-ops without Gamba.
     *
     * @return the crate that was granted, or {@code null} when nothing dropped
     */
    @Nullable
    public static Crate bonus(ServerPlayer player, Occasion occasion, boolean free, Component source) {
        // Jackpots pass a chance of 1.0, so the only thing left to chance is which crate is
        // picked.
        if (occasion == Occasion.JACKPOT)
            return bonus(player, 1.0, ArcadeEconomy.GAMBA_JACKPOT_WEIGHTS, free, source);
        return bonus(player, 0.35,
                ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, free, source);
    }

    /** Rolls one crate from {@code weights} (indexed by {@link Crate} ordinal) at
     *  {@code chance} and grants it, with message and sound. */
    @Nullable
    public static Crate bonus(ServerPlayer player, double chance, int[] weights,
                              boolean free, Component source) {
        // A chance of 1.0 always passes, since nextDouble() is strictly below 1; a chance of 0 or
        // less never rolls.
        if (!eligible(free) || chance <= 0 || RANDOM.nextDouble() >= chance) return null;
        Crate crate = pick(weights);
        if (crate == null) return null;
        ItemStack stack = crate.stack(1);
        // Guards against the item vanishing between the pick and the stack build; nothing is given
        // or announced for an empty stack.
        if (stack.isEmpty()) return null;
        // The name is built before giveStack, because the stack handed over may be changed or
        // merged afterwards.
        Component name = stack.getHoverName().copy().withStyle(crate.color);
        ArcadeNetworking.giveStack(player, stack);
        player.sendSystemMessage(Component.translatable(
                "minigamesarcade.gamba.bonus", name, source).withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(), SoundEvents.CHEST_OPEN,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        if (crate == Crate.ENDER) { // the rare tier is announced server-wide
            player.level().getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("minigamesarcade.gamba.broadcast",
                            Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA),
                            name, source).withStyle(ChatFormatting.GOLD), false);
        }
        // Stats are awarded only after an actual grant; every earlier return skips them.
        onWon(player);
        return crate;
    }

    /** Stats and advancements for winning a case. */
    public static void onWon(ServerPlayer player) {
        player.awardStat(ArcadeProgress.GAMBA_CASES);
        ArcadeProgress.award(player, "crossover", "won");
    }

    /** Weighted crate pick among the available crates. */
    @Nullable
    private static Crate pick(int[] weights) {
        // Weights pair with crates by ordinal: weights[0] is WOODEN, [1] COPPER, [2] ENDER. Extra
        // weights past the enum, and crates past the array, are ignored.
        Crate[] all = Crate.values();
        int total = 0;
        for (int i = 0; i < all.length && i < weights.length; i++)
            if (weights[i] > 0 && all[i].available()) total += weights[i];
        if (total <= 0) return null;
        // Example: weights {70, 25, 5} give a total of 100. A roll of 0..69 picks WOODEN, 70..94
        // COPPER, and 95..99 ENDER.
        int roll = RANDOM.nextInt(total);
        for (int i = 0; i < all.length && i < weights.length; i++) {
            if (weights[i] <= 0 || !all[i].available()) continue;
            roll -= weights[i];
            if (roll < 0) return all[i];
        }
        // Not reached when total > 0, because the roll is always below the sum of the weights it
        // walks.
        return null;
    }
}
