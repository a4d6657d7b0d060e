/*
 * Creates and registers each block entity type of the mod in the game's block entity registry
 * during class initialization. Every field passes an id under MiniGamesArcade.MOD_ID and a type
 * made by FabricBlockEntityTypeBuilder from a constructor reference and the blocks that may carry
 * it. Registry.register returns that same type, so the field and the registry hold one object.
 * Field initializers run top to bottom, so registration follows declaration order, and reading
 * ModBlocks or ModDecor fields loads those classes first if needed. The register method is empty,
 * and calling it only triggers this loading.
 */
package com.example;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.CoinPusherBlockEntity;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.block.entity.DiscoBallBlockEntity;
import com.example.block.entity.HookADuckBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.block.entity.RouletteBlockEntity;
import com.example.block.entity.ShootingGalleryBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.SlotMachineBlockEntity;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.platform.FabricBlockEntityTypeBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Hosts every BlockEntityType the mod registers.
 */
public final class ModBlockEntities {
	/**
	 * One type serves five cabinet blocks, so each of them gets an ArcadeCabinetBlockEntity, and
	 * the type alone does not tell which cabinet it sits in; the blocks passed to create are the
	 * ones this type accepts, so another cabinet sharing this entity goes in this list.
	 */
	public static final BlockEntityType<ArcadeCabinetBlockEntity> ARCADE_CABINET = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "arcade_cabinet"),
			FabricBlockEntityTypeBuilder.create(ArcadeCabinetBlockEntity::new,
							ModBlocks.ARCADE_CABINET, ModBlocks.GOLDEN_CABINET,
                            ModBlocks.BLOCK_SLAYER_CABINET, ModBlocks.BEAR_SNIP_MACHINE,
							ModBlocks.BEELINE_CABINET)
					.build()
	);

	/**
	 * Like most fields below, this lists exactly one block, pairing the type and the block one to
	 * one.
	 */
	public static final BlockEntityType<ClawMachineBlockEntity> CLAW_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "claw_machine"),
			FabricBlockEntityTypeBuilder.create(ClawMachineBlockEntity::new, ModBlocks.CLAW_MACHINE)
					.build()
	);

	/**
	 * The holder block comes from ModDecor rather than ModBlocks, so ModDecor must be loadable
	 * when this class initializes; DISCO_BALL does the same.
	 */
	public static final BlockEntityType<PrizeShelfBlockEntity> PRIZE_SHELF = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "prize_shelf"),
			FabricBlockEntityTypeBuilder.create(PrizeShelfBlockEntity::new, ModDecor.PRIZE_SHELF)
					.build()
	);

	/**
	 * The id string, not the field name, identifies the type in the registry; here the two match.
	 */
	public static final BlockEntityType<NeonSignBlockEntity> NEON_SIGN = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "neon_sign"),
			FabricBlockEntityTypeBuilder.create(NeonSignBlockEntity::new, ModBlocks.NEON_SIGN)
					.build()
	);

	/**
	 * The field is LEADERBOARD but the registry id is leaderboard_board, so anything that looks
	 * this type up by id must use the string. Several later fields differ from their ids the same
	 * way, such as STACKER_MACHINE with block_stacker, HOOP_MACHINE with hoop_shot and
	 * RACE_CABINET with pig_rush.
	 */
	public static final BlockEntityType<LeaderboardBlockEntity> LEADERBOARD = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "leaderboard_board"),
			FabricBlockEntityTypeBuilder.create(LeaderboardBlockEntity::new, ModBlocks.LEADERBOARD)
					.build()
	);

	/** Skee-Ball lane. */
	public static final BlockEntityType<SkeeLaneBlockEntity> SKEE_LANE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "skee_lane"),
			FabricBlockEntityTypeBuilder.create(SkeeLaneBlockEntity::new, ModBlocks.SKEE_BALL)
					.build()
	);

	/**
	 * Paired with ModBlocks.PRIZE_WHEEL; placing it between the Skee-Ball and stacker types only
	 * fixes its position in registration order.
	 */
	public static final BlockEntityType<PrizeWheelBlockEntity> PRIZE_WHEEL = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "prize_wheel"),
			FabricBlockEntityTypeBuilder.create(PrizeWheelBlockEntity::new, ModBlocks.PRIZE_WHEEL)
					.build()
	);

	/** Block Stacker machine. */
	public static final BlockEntityType<StackerMachineBlockEntity> STACKER_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "block_stacker"),
			FabricBlockEntityTypeBuilder.create(StackerMachineBlockEntity::new, ModBlocks.STACKER_MACHINE)
					.build()
	);

	/** Hoop Shot cabinet. */
	public static final BlockEntityType<HoopMachineBlockEntity> HOOP_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "hoop_shot"),
			FabricBlockEntityTypeBuilder.create(HoopMachineBlockEntity::new, ModBlocks.HOOP_SHOT)
					.build()
	);

	/**
	 * Holder is ModBlocks.MINI_JUKEBOX, and the id matches the field name in lower case.
	 */
	public static final BlockEntityType<MiniJukeboxBlockEntity> MINI_JUKEBOX = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "mini_jukebox"),
			FabricBlockEntityTypeBuilder.create(MiniJukeboxBlockEntity::new, ModBlocks.MINI_JUKEBOX)
					.build()
	);

	/** Bowling Alley. */
	public static final BlockEntityType<BowlingLaneBlockEntity> BOWLING_LANE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "bowling_alley"),
			FabricBlockEntityTypeBuilder.create(BowlingLaneBlockEntity::new, ModBlocks.BOWLING_ALLEY)
					.build()
	);

	/** Dance Dash machine. */
	public static final BlockEntityType<DanceMachineBlockEntity> DANCE_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "dance_dash"),
			FabricBlockEntityTypeBuilder.create(DanceMachineBlockEntity::new, ModBlocks.DANCE_DASH)
					.build()
	);

	/** Air Hockey table. */
	public static final BlockEntityType<AirHockeyBlockEntity> AIR_HOCKEY = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "air_hockey_table"),
			FabricBlockEntityTypeBuilder.create(AirHockeyBlockEntity::new, ModBlocks.AIR_HOCKEY)
					.build()
	);

	/** Silverfish Smash machine. */
	public static final BlockEntityType<WhackMachineBlockEntity> WHACK_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "silverfish_smash"),
			FabricBlockEntityTypeBuilder.create(WhackMachineBlockEntity::new, ModBlocks.WHACK_MACHINE)
					.build()
	);

	/** Pig Rush racing cabinet. */
	public static final BlockEntityType<RaceCabinetBlockEntity> RACE_CABINET = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "pig_rush"),
			FabricBlockEntityTypeBuilder.create(RaceCabinetBlockEntity::new, ModBlocks.RACE_CABINET)
					.build()
	);

	/**
	 * The second type whose block lives in ModDecor, after PRIZE_SHELF.
	 */
	public static final BlockEntityType<DiscoBallBlockEntity> DISCO_BALL = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "disco_ball"),
			FabricBlockEntityTypeBuilder.create(DiscoBallBlockEntity::new, ModDecor.DISCO_BALL)
					.build()
	);

	/**
	 * Coin pusher type; this and the next three fields each list one block from ModBlocks.
	 */
	public static final BlockEntityType<CoinPusherBlockEntity> COIN_PUSHER = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "coin_pusher"),
			FabricBlockEntityTypeBuilder.create(CoinPusherBlockEntity::new, ModBlocks.COIN_PUSHER)
					.build()
	);

	public static final BlockEntityType<SlotMachineBlockEntity> SLOT_MACHINE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "slot_machine"),
			FabricBlockEntityTypeBuilder.create(SlotMachineBlockEntity::new, ModBlocks.SLOT_MACHINE)
					.build()
	);

	/**
	 * Registered as roulette_table, while this field is ROULETTE and its block field is
	 * ROULETTE_TABLE.
	 */
	public static final BlockEntityType<RouletteBlockEntity> ROULETTE = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "roulette_table"),
			FabricBlockEntityTypeBuilder.create(RouletteBlockEntity::new, ModBlocks.ROULETTE_TABLE)
					.build()
	);

	/**
	 * Same naming split as ROULETTE: the id is blackjack_table, the field is BLACKJACK and the
	 * block is BLACKJACK_TABLE.
	 */
	public static final BlockEntityType<BlackjackBlockEntity> BLACKJACK = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "blackjack_table"),
			FabricBlockEntityTypeBuilder.create(BlackjackBlockEntity::new, ModBlocks.BLACKJACK_TABLE)
					.build()
	);

	public static final BlockEntityType<ShootingGalleryBlockEntity> SHOOTING_GALLERY = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "shooting_gallery"),
			FabricBlockEntityTypeBuilder.create(ShootingGalleryBlockEntity::new, ModBlocks.SHOOTING_GALLERY)
					.build()
	);

	/** Hook-a-Duck. */
	public static final BlockEntityType<HookADuckBlockEntity> HOOK_A_DUCK = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "hook_a_duck"),
			FabricBlockEntityTypeBuilder.create(HookADuckBlockEntity::new, ModBlocks.HOOK_A_DUCK)
					.build()
	);

	/**
	 * A private constructor, since the class only carries static fields and is never instantiated.
	 */
	private ModBlockEntities() {
	}

	/**
	 * Has no body; a call from the initializer loads the class, which runs every field
	 * registration above once per class load.
	 */
	public static void register() {
	}
}
