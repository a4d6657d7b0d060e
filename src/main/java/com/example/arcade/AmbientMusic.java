package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModLaserTag;
import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.HookADuckBlock;
import com.example.block.HoopShotBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.ShootingGalleryBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.WhackMachineBlock;
import com.example.block.WideMachineBlock;
import com.example.hamster.HamsterRaceBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * Ambient music for arcade machines: one sound event per track, the tempo and
 * meter of each track, and which machine block plays which track.
 */
public final class AmbientMusic {
	private AmbientMusic() {
	}

	/** The track ids, in index order. */
	public static final String[] TRACKS = {
			"cabinet_classic", "cabinet_neon", "cabinet_creeper", "cabinet_gold", "cabinet_ruby",
			"golden_cabinet", "claw",
			"skee_ball", "pinball", "plinko", "prize_wheel", "stacker", "photo_booth", "hoop_shot",
			"dance_dash", "air_hockey", "silverfish_smash", "pig_rush", "gumball_machine", "ticket_muncher",
			"change_machine", "prize_counter", "garden_defense", "bowling", "laser_tag" };

	/** Each track's tempo in BPM, index-matched to TRACKS (fallback 120). */
	public static final int[] TRACK_BPM = {
			140, 112, 118, 128, 152,
			104,
			132,
			168, 170, 116, 124, 146, 96, 104,
			124, 150, 136, 176, 92, 120,
			112, 100, 118, 116, 138 };

	/** Each track's meter, index-matched to TRACKS (fallback 4 = 4/4). */
	public static final int[] TRACK_METER = {
			4, 4, 4, 4, 4,
			4,
			4,
			3, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 2, 3, 4,
			4, 4, 4, 4, 4 };

	/** Beat length in game ticks (20/s) for the track. */
	public static double ticksPerBeat(int track) {
		// Out-of-range indices, negative ones included, fall back to 120 BPM rather than throwing.
		int bpm = track >= 0 && track < TRACK_BPM.length ? TRACK_BPM[track] : 120;
		// 1200 is 20 ticks a second times 60 seconds; 120 BPM gives 10 ticks a beat and 168 BPM
		// about 7.14.
		return 1200.0 / bpm;
	}

	/** The track's beats per bar (3 = waltz). */
	public static int meter(int track) {
		// Out-of-range indices fall back to four beats a bar.
		return track >= 0 && track < TRACK_METER.length ? TRACK_METER[track] : 4;
	}

	private static final Map<String, SoundEvent> EVENTS = new LinkedHashMap<>();

	/** Registers one sound event per track. */
	public static void register() {
		// TRACK_BPM and TRACK_METER are read by index, so a new track needs an entry in all three
		// arrays at the same position.
		for (String track : TRACKS) {
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", "ambient." + track);
			// Events are keyed by bare track id, and the sound id gets the "ambient." prefix, for
			// example minigamesarcade:ambient.claw.
			EVENTS.put(track,
					Registry.register(BuiltInRegistries.SOUND_EVENT, id,
							SoundEvent.createVariableRangeEvent(id)));
		}
	}

	/** The backing sound event for a track id, or null for unknown tracks. */
	public static @Nullable SoundEvent event(String track) {
		// Empty until register() has run, so lookups before then return null.
		return EVENTS.get(track);
	}

	private static @Nullable Map<Block, String> machines;

	private static Map<Block, String> machines() {
		Map<Block, String> m = machines;
		// The block fields are read only on first use, after the blocks are registered; building
		// the map in a static initialiser could capture nulls.
		if (m == null) {
			// built on first use, keyed by block identity
			m = new IdentityHashMap<>();
			// "cabinet" is not a track; track() resolves it to a skin-specific cabinet track.
			m.put(ModBlocks.ARCADE_CABINET, "cabinet");
			m.put(ModBlocks.GOLDEN_CABINET, "golden_cabinet");
			m.put(ModBlocks.CLAW_MACHINE, "claw");
			m.put(ModBlocks.SKEE_BALL, "skee_ball");
			m.put(ModBlocks.PINBALL_MACHINE, "pinball");
			m.put(ModBlocks.GARDEN_DEFENSE, "garden_defense");
			m.put(ModBlocks.PLINKO_MACHINE, "plinko");
			m.put(ModBlocks.PRIZE_WHEEL, "prize_wheel");
			m.put(ModBlocks.STACKER_MACHINE, "stacker");
			m.put(ModBlocks.PHOTO_BOOTH, "photo_booth");
			m.put(ModBlocks.HOOP_SHOT, "hoop_shot");
			m.put(ModBlocks.BOWLING_ALLEY, "bowling");
			m.put(ModBlocks.DANCE_DASH, "dance_dash");
			m.put(ModBlocks.AIR_HOCKEY, "air_hockey");
			m.put(ModBlocks.WHACK_MACHINE, "silverfish_smash");
			m.put(ModBlocks.RACE_CABINET, "pig_rush");
			m.put(ModDecor.GUMBALL_MACHINE, "gumball_machine");
			m.put(ModBlocks.TICKET_MUNCHER, "ticket_muncher");
			m.put(ModBlocks.CHANGE_MACHINE, "change_machine");
			m.put(ModBlocks.PRIZE_COUNTER, "prize_counter");
			m.put(ModLaserTag.CONSOLE, "laser_tag");
			machines = m;
		}
		return m;
	}

	/**
	 * Only the block type counts, so every part of a multi-block machine is a machine.
	 */
	public static boolean isMachine(BlockState state) {
		return machines().containsKey(state.getBlock());
	}

	/** The track a machine plays (cabinets follow their SKIN), or null. */
	public static @Nullable String track(BlockState state) {
		String t = machines().get(state.getBlock());
		if ("cabinet".equals(t)) {
			String skin = state.hasProperty(ArcadeCabinetBlock.SKIN)
					? "cabinet_" + state.getValue(ArcadeCabinetBlock.SKIN).getSerializedName()
					: "cabinet_classic";
			// A skin without its own track, or one whose serialised name has no matching event,
			// plays the classic cabinet track.
			return EVENTS.containsKey(skin) ? skin : "cabinet_classic";
		}
		return t;
	}

	/** The block of a multi-block machine that stands for the whole machine. */
	public static BlockPos primary(BlockState state, BlockPos pos) {
		// Each multi-block type maps to its own anchor position so that a machine plays from one
		// block only.
		Block b = state.getBlock();
		if (b instanceof AirHockeyBlock) return AirHockeyBlock.masterPos(state, pos);
		if (b instanceof WhackMachineBlock) return WhackMachineBlock.masterPos(state, pos);
		if (b instanceof RaceCabinetBlock) return RaceCabinetBlock.masterPos(state, pos);
		if (b instanceof SkeeBallBlock) return SkeeBallBlock.startPos(state, pos);
		if (b instanceof BowlingAlleyBlock) return BowlingAlleyBlock.startPos(state, pos);
		if (b instanceof HoopShotBlock) return HoopShotBlock.startPos(state, pos);
		if (b instanceof DanceMachineBlock) return DanceMachineBlock.padPos(state, pos);
		if (b instanceof HamsterRaceBlock) return HamsterRaceBlock.mainPos(state, pos);
		if (b instanceof WideMachineBlock) return WideMachineBlock.mainPos(state, pos);
		if (b instanceof PrizeWheelBlock) return PrizeWheelBlock.center(state, pos);
		if (b instanceof ShootingGalleryBlock) return ShootingGalleryBlock.masterPos(state, pos);
		if (b instanceof HookADuckBlock) return HookADuckBlock.masterPos(state, pos);
		// Other two-block-tall machines use the lower half, and single blocks stand for
		// themselves.
		return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				&& state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
				? pos.below()
				: pos;
	}

	/** True for the one block per machine that emits. */
	public static boolean isPrimary(BlockState state, BlockPos pos) {
		return isMachine(state) && primary(state, pos).equals(pos);
	}

	/** Whether the machine's ambient music can be toggled (air hockey never can). */
	public static boolean toggleable(BlockState state) {
		// Air hockey is a machine but is always excluded from toggling.
		return isMachine(state) && !(state.getBlock() instanceof AirHockeyBlock);
	}

	/** Rough body height of the primary block, for the speaker offset. */
	public static double sourceHeight(BlockState state) {
		// Tall two-half machines get a 1.0 offset and all others 0.6.
		return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? 1.0 : 0.6;
	}
}
