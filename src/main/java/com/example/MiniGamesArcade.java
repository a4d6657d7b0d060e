/*
 * Acts as the mod's initializer: onInitialize logs a load line, then calls a static register
 * method on each subsystem in one fixed sequence. Data components come first, then blocks, decor,
 * items and prizes, then block entity types, villagers and progress, with networking and game
 * manager hookups interleaved after that. Some of these methods have empty bodies, as
 * ModComponents and ModBlockEntities show, so calling them only forces their classes to load and
 * their static fields to register. MOD_ID and LOGGER are the shared namespace and log channel that
 * other classes read.
 */
package com.example;

import com.example.arcade.AirHockeyManager;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BowlingManager;
import com.example.arcade.DanceManager;
import com.example.arcade.GardenManager;
import com.example.arcade.HoopManager;
import com.example.arcade.PartyMode;
import com.example.arcade.RaceManager;
import com.example.arcade.SkeeBallManager;
import com.example.arcade.WhackManager;
import com.example.command.ArcadeCommands;
import com.example.entity.ModEntities;
import com.example.hamster.ModHamsters;
import com.example.lasertag.LaserTagManager;
import com.example.loot.ArcadeDiscLoot;
import com.example.loot.GoldenCabinetLoot;
import com.example.network.AirHockeyNetworking;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;
import com.example.network.BlackjackNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.ClawNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.network.CrashNetworking;
import com.example.network.DanceNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.GalleryNetworking;
import com.example.network.GardenNetworking;
import com.example.network.GumballNetworking;
import com.example.network.HoopNetworking;
import com.example.network.LaserTagNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.OwnerNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.QuizNetworking;
import com.example.network.RaceNetworking;
import com.example.network.RouletteNetworking;
import com.example.network.SessionNetworking;
import com.example.network.ShopNetworking;
import com.example.network.SkeeNetworking;
import com.example.network.SpectateNetworking;
import com.example.network.StackerNetworking;
import com.example.network.StatsBookNetworking;
import com.example.network.WheelNetworking;
import com.example.platform.ModInitializer;
import com.example.prize.ModPrizes;
import com.example.world.VillageArcades;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniGamesArcade implements ModInitializer {
	/**
	 * Namespace for every registry id built in ModBlockEntities and ModComponents, so changing it
	 * renames each of those ids.
	 */
	public static final String MOD_ID = "minigamesarcade";

	/**
	 * Logger named after MOD_ID and public, so other classes can log under the same name.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Maple's Arcade loaded");

		// Runs first so TICKET_AMOUNT is registered before any later step; the method body is
		// empty, and the call only loads ModComponents so its static registration runs.
		ModComponents.register();

		com.example.arcade.AmbientMusic.register();

		ModBlocks.register();
		ModDecor.register();
		ModItems.register();
		ModPrizes.register();
		ModLaserTag.register();
		com.example.arcade.ArcadeDiscs.register();
		com.example.item.SoundTunerItem.registerEvents();
		// Placed after ModBlocks and ModDecor because each block entity type is built from block
		// fields of those classes; the empty register call loads ModBlockEntities so its field
		// initializers run.
		ModBlockEntities.register();
		ModVillagers.register();
		ArcadeProgress.register();
		ArcadeNetworking.register();
		ShopNetworking.register();
		PrizeAdminNetworking.register();
		DuelNetworking.register();
		ClawNetworking.register();
		GumballNetworking.register();
		AmbientNetworking.register();

		ModEntities.register();
		ModHamsters.register();
		SkeeBallManager.register();
		DecorNetworking.register();
		SkeeNetworking.register();
		PinballNetworking.register();
		PlinkoNetworking.register();
		CoinPusherNetworking.register();
		SpectateNetworking.register();
		OwnerNetworking.register();
		RouletteNetworking.register();
		BlackjackNetworking.register();
		CrashNetworking.register();
		QuizNetworking.register();
		GalleryNetworking.register();
		com.example.arcade.DuckPondManager.register();
		com.example.arcade.Scheduler.register();
		com.example.golf.ModGolf.register();
		WheelNetworking.register();
		StackerNetworking.register();
		PhotoNetworking.register();
		HoopNetworking.register();
		HoopManager.register();
		DanceNetworking.register();
		DanceManager.register();
		AirHockeyNetworking.register();
		AirHockeyManager.register();
		WhackManager.register();
		RaceNetworking.register();
		RaceManager.register();
		GardenNetworking.register();
		GardenManager.register();
		LeaderboardNetworking.register();
		StatsBookNetworking.register();
		BowlingNetworking.register();
		SessionNetworking.register();
		BowlingManager.register();
		LaserTagNetworking.register();
		LaserTagManager.register();
		// Village arcades, the two loot hooks, commands and party mode come last, after every
		// block, item, network and manager registration above.
		VillageArcades.register();
		GoldenCabinetLoot.register();
		ArcadeDiscLoot.register();
		ArcadeCommands.register();
		PartyMode.register();
	}
}
