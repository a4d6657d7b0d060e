/*
 * Sets up a villager profession whose workstation is the prize counter and gives it fixed trades
 * at levels 1 to 5. register() first registers a point-of-interest type for the prize counter
 * block. It then registers the profession, whose job-site checks match that point-of-interest key.
 * Finally it gives TradeOfferHelper one list of offers per level, with each offer built by
 * trade(). register() reads ModBlocks.PRIZE_COUNTER, so that block must already be set when it
 * runs.
 */
package com.example;

import com.example.platform.PointOfInterestHelper;
import com.example.platform.TradeOfferHelper;
import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;

/**
 * The arcade owner villager profession: its workstation point of interest (the
 * prize counter) and its trades per level.
 */
public final class ModVillagers {
	private ModVillagers() {
	}

	/**
	 * One id is shared by the point-of-interest type and the profession, so both resolve to
	 * minigamesarcade:arcade_owner.
	 */
	public static final ResourceLocation ARCADE_OWNER_ID = ResourceLocation.fromNamespaceAndPath("minigamesarcade",
			"arcade_owner");
	/**
	 * The profession's job-site checks compare against this key. It must name the same id that
	 * PointOfInterestHelper registers, or no prize counter would count as this profession's
	 * workstation.
	 */
	public static final ResourceKey<PoiType> ARCADE_OWNER_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
			ARCADE_OWNER_ID);
	public static final ResourceKey<VillagerProfession> ARCADE_OWNER = ResourceKey.create(
			Registries.VILLAGER_PROFESSION, ARCADE_OWNER_ID);

	public static void register() {
		PointOfInterestHelper.register(ARCADE_OWNER_ID, 1, 1, ModBlocks.PRIZE_COUNTER);
		// The job site the villager holds and the one it can claim both test the same key. The
		// profession requests no items, has no secondary points of interest and reuses the
		// librarian's work sound. Its name is the id's path, "arcade_owner".
		VillagerProfession profession = Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ARCADE_OWNER,
				new VillagerProfession(ARCADE_OWNER_ID.getPath(), holder -> holder.is(ARCADE_OWNER_POI),
						holder -> holder.is(ARCADE_OWNER_POI), ImmutableSet.of(), ImmutableSet.of(),
						SoundEvents.VILLAGER_WORK_LIBRARIAN));

		// Level 1 covers the basics. For example, 1 emerald buys 4 arcade tokens, up to 16 times
		// before a restock, and each trade gives the villager 1 xp.
		TradeOfferHelper.registerVillagerOffers(profession, 1, list -> {
			list.add(trade("minecraft:emerald", 1, "minigamesarcade:arcade_token", 4, 16, 1, 0.05f));
			// This is the one level-1 trade that runs the other way: the villager pays 1 emerald
			// for 24 paper.
			list.add(trade("minecraft:paper", 24, "minecraft:emerald", 1, 16, 2, 0.05f));
			list.add(trade("minecraft:emerald", 2, "minigamesarcade:prize_ticket", 10, 12, 2, 0.05f));
			list.add(trade("minecraft:emerald", 1, "minigamesarcade:stats_book", 1, 4, 2, 0.05f));
		});
		// Level 2 sells common plushies at 8 emeralds each, with 8 uses and 10 xp per trade.
		TradeOfferHelper.registerVillagerOffers(profession, 2, list -> {
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:creeper_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:slime_plush", 1, 8, 10, 0.05f));
			// The villager buys 12 redstone for 1 emerald, which gives players a way to earn
			// emeralds at this level.
			list.add(trade("minecraft:redstone", 12, "minecraft:emerald", 1, 16, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:pig_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:cow_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:sheep_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:chicken_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:frog_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:wolf_plush", 1, 8, 10, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:rabbit_plush", 1, 8, 10, 0.05f));
		});
		// Level 3 raises plush prices to 10 emeralds and xp to 15 per trade.
		TradeOfferHelper.registerVillagerOffers(profession, 3, list -> {
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:capybara_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:crab_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 8, "minigamesarcade:mini_jukebox", 1, 4, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:fox_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:cat_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:panda_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:bee_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:axolotl_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:yuzu_capybara_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:raccoon_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:polar_bear_plush", 1, 8, 15, 0.05f));
			list.add(trade("minecraft:emerald", 10, "minigamesarcade:armadillo_plush", 1, 8, 15, 0.05f));
		});
		// Level 4 sells cabinet skins with only 4 uses and 12 to 16 emeralds, and plushies at 14
		// emeralds with 6 uses.
		TradeOfferHelper.registerVillagerOffers(profession, 4, list -> {
			list.add(trade("minecraft:emerald", 12, "minigamesarcade:cabinet_skin_neon", 1, 4, 20, 0.05f));
			list.add(trade("minecraft:emerald", 12, "minigamesarcade:cabinet_skin_creeper", 1, 4, 20, 0.05f));
			list.add(trade("minecraft:emerald", 16, "minigamesarcade:cabinet_skin_ruby", 1, 4, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:allay_plush", 1, 6, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:enderman_plush", 1, 6, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:ghast_plush", 1, 6, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:sniffer_plush", 1, 6, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:trash_plush", 1, 6, 20, 0.05f));
			list.add(trade("minecraft:emerald", 14, "minigamesarcade:strider_plush", 1, 6, 20, 0.05f));
		});
		// At level 5 the cabinet has 3 uses and the gold skin 2 uses, so these items run out
		// before a restock sooner than anything else.
		TradeOfferHelper.registerVillagerOffers(profession, 5, list -> {
			list.add(trade("minecraft:emerald", 16, "minigamesarcade:arcade_cabinet", 1, 3, 30, 0.05f));
			list.add(trade("minecraft:emerald", 28, "minigamesarcade:cabinet_skin_gold", 1, 2, 30, 0.05f));
			list.add(trade("minecraft:emerald", 20, "minigamesarcade:warden_plush", 1, 6, 25, 0.05f));
			list.add(trade("minecraft:emerald", 20, "minigamesarcade:golden_capybara_plush", 1, 6, 25, 0.05f));
		});
	}

	/** A fixed trade: wantCount of wants for giveCount of gives. */
	private static VillagerTrades.ItemListing trade(String wants, int wantCount, String gives, int giveCount,
			int maxUses, int xp, float discount) {
		// The item ids are parsed and looked up each time an offer is made, not when register()
		// runs. The trader and random arguments are ignored, so every offer from one listing is
		// the same. discount is passed as the offer's price multiplier.
		return (trader, random) -> new MerchantOffer(
				new ItemCost((ItemLike) BuiltInRegistries.ITEM.get(ResourceLocation.parse(wants)), wantCount),
				new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(ResourceLocation.parse(gives)), giveCount), maxUses, xp,
				discount);
	}
}
