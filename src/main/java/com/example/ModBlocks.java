/*
 * Registers the arcade mod's blocks, each with an item under the same id in the "minigamesarcade"
 * namespace, and also registers two sound events. Each public field is filled by registerBlock as
 * the class initializes, so registration happens in source order the first time register() or any
 * field forces the class to load. Metal cabinets share the machine() property preset, and ordinary
 * plushes go through the registerPlush overloads, which also add each plush to PLUSHIES. Field
 * initializers and static blocks run strictly top to bottom, so a list, array or sound must be
 * declared above any code that uses it. Light level is set per block state, and on two-tall blocks
 * it usually reads the HALF or PART property.
 */
package com.example;

import com.example.block.ArcadeCabinetBlock;
import com.example.block.BearSnipMachineBlock;
import com.example.block.BeelineCabinetBlock;
import com.example.block.BlackjackTableBlock;
import com.example.block.BlockSlayerCabinetBlock;
import com.example.block.ChangeMachineBlock;
import com.example.block.ClawMachineBlock;
import com.example.block.CoinPusherBlock;
import com.example.block.CrashRocketBlock;
import com.example.block.GardenDefenseBlock;
import com.example.block.GiantBearPlushBlock;
import com.example.block.GoldenCabinetBlock;
import com.example.block.MiniJukeboxBlock;
import com.example.block.PhotoBoothBlock;
import com.example.block.PinballMachineBlock;
import com.example.block.PlinkoMachineBlock;
import com.example.block.PlushBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.QuizMachineBlock;
import com.example.block.RouletteTableBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.SlotMachineBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TicketMuncherBlock;
import com.example.item.MiniJukeboxItem;

import java.util.ArrayList;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * All members are static and are filled during class initialization. Reading any field from
 * elsewhere triggers that initialization, which has the same effect as calling register().
 */
public final class ModBlocks {
    /**
     * The private constructor means the class is never instantiated; it only groups static
     * registrations.
     */
    private ModBlocks() {}

    /**
     * Shared preset for metal machines: hardness 2.5, blast resistance 6.0, metal sounds, no
     * occlusion so neighbouring faces behind it are not culled, and PushReaction.BLOCK so pistons
     * cannot move it. Callers chain mapColor and lightLevel onto the result, and a later sound()
     * call replaces the metal sound.
     */
    private static BlockBehaviour.Properties machine(ResourceKey<Block> key) {
        // Each call starts from a new Properties object, so what one caller chains onto its result
        // does not leak into another block's properties.
        return BlockBehaviour.Properties.of()
                .strength(2.5F, 6.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * This two-tall cabinet gets light from its HALF value: the UPPER half emits 9 and the lower
     * half emits 4. It uses DoubleHighBlockItem, the game's item type for blocks that have a
     * DoubleBlockHalf property.
     */
    public static final Block ARCADE_CABINET = registerBlock(
            "arcade_cabinet",
            key -> new ArcadeCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 9 : 4)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * Uses the machine() preset. The light lambda ignores the state, so every state emits 5.
     */
    public static final Block CHANGE_MACHINE = registerBlock(
            "change_machine",
            key -> new ChangeMachineBlock(machine(key).mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 5)),
            BlockItem::new
    );

    /**
     * Same preset as the change machine, with a constant light of 6 in every state.
     */
    public static final Block PRIZE_COUNTER = registerBlock(
            "prize_counter",
            key -> new PrizeCounterBlock(machine(key).mapColor(MapColor.COLOR_PINK).lightLevel(state -> 6)),
            BlockItem::new
    );

    /**
     * Light follows the PLAYING boolean: 10 while it is true and 0 otherwise, so MiniJukeboxBlock
     * switches the glow by changing that property. No pushReaction is set, so the default piston
     * behaviour applies, and the item is the custom MiniJukeboxItem.
     */
    public static final Block MINI_JUKEBOX = registerBlock(
            "mini_jukebox",
            key -> new MiniJukeboxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIRT)
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.WOOD)
                    .lightLevel(state -> state.getValue(MiniJukeboxBlock.PLAYING) ? 10 : 0)
                    .noOcclusion()),
            MiniJukeboxItem::new
    );

    /**
     * Each block created through registerPlush is appended here in registration order; the giant
     * plushes registered directly through registerBlock are not. The list must be declared above
     * the first registerPlush call, or add() would hit a still-null field and throw
     * NullPointerException during class loading.
     */
    public static final java.util.List<Block> PLUSHIES = new ArrayList<>();

    /**
     * Short overload: the two floats go to PlushBlock as its half and height, and a null sound
     * passes a null voice through.
     */
    public static final Block CREEPER_PLUSH = registerPlush("creeper_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 15.0F, null);
    public static final Block CAPYBARA_PLUSH = registerPlush("capybara_plush", MapColor.COLOR_BROWN, 5.0F, 12.0F, null);
    public static final Block CRAB_PLUSH = registerPlush("crab_plush", MapColor.COLOR_ORANGE, 6.5F, 10.0F, null);
    /**
     * SLIME_PLUSH is the only one of these four fields with a voice; the other three pass null.
     */
    public static final Block SLIME_PLUSH = registerPlush("slime_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 9.0F, SoundEvents.SLIME_SQUISH_SMALL);

    static {
        // These plushes are registered only for the side effect and have no field of their own.
        // Code reaches them through PLUSHIES or the registry.
        registerPlush("pig_plush", MapColor.COLOR_PINK, 4.5F, 13.0F, null);
        registerPlush("cow_plush", MapColor.SNOW, 4.8F, 13.5F, null);
        registerPlush("sheep_plush", MapColor.SNOW, 4.8F, 12.5F, null);
        registerPlush("chicken_plush", MapColor.SNOW, 4.2F, 13.0F, null);
        registerPlush("axolotl_plush", MapColor.COLOR_PINK, 5.5F, 10.0F, SoundEvents.AXOLOTL_IDLE_AIR);
        registerPlush("frog_plush", MapColor.COLOR_LIGHT_GREEN, 5.0F, 9.0F, SoundEvents.FROG_AMBIENT);
        registerPlush("fox_plush", MapColor.COLOR_ORANGE, 5.0F, 14.0F, null);
        registerPlush("bee_plush", MapColor.COLOR_YELLOW, 4.6F, 11.0F, SoundEvents.BEE_POLLINATE);
        registerPlush("allay_plush", MapColor.COLOR_LIGHT_BLUE, 4.8F, 11.0F, SoundEvents.ALLAY_ITEM_GIVEN);
        // "warden_plush" starts with "warden", so the short overload makes its item RARE.
        registerPlush("warden_plush", MapColor.COLOR_CYAN, 5.0F, 14.0F, null);
        registerPlush("enderman_plush", MapColor.COLOR_BLACK, 4.5F, 13.0F, null);
        registerPlush("ghast_plush", MapColor.SNOW, 4.8F, 13.0F, null);
        registerPlush("panda_plush", MapColor.SNOW, 4.8F, 13.0F, null);
        registerPlush("cat_plush", MapColor.COLOR_ORANGE, 4.8F, 14.0F, SoundEvents.CAT_PURR);
        registerPlush("sniffer_plush", MapColor.COLOR_RED, 5.5F, 11.0F, null);
        // "golden_capybara_plush" starts with "golden_", so its item is RARE.
        registerPlush("golden_capybara_plush", MapColor.GOLD, 5.0F, 12.0F, null);
        // "yuzu_capybara_plush" matches neither prefix, so its item stays UNCOMMON.
        registerPlush("yuzu_capybara_plush", MapColor.COLOR_BROWN, 5.0F, 14.2F, null);
    }

    // --- Squeaky plushies (share the raccoon squeak sound) ---
    public static final SoundEvent RACCOON_SQUEAK = registerSound("plush.raccoon_squeak");
    /**
     * These sound fields sit above the next static block, so RACCOON_SQUEAK is already registered
     * and not null when the raccoon and trash voices are built there.
     */
    public static final SoundEvent DISCO_SHIMMER = registerSound("disco_ball.shimmer");

    static {
        // Full overload with a custom Voice built on the mod's own squeak sound rather than a mob
        // sound. It sets squeakShift to 0, uses UNCOMMON rarity and passes no tooltip.
        registerPlush(
                "raccoon_plush", MapColor.COLOR_GRAY, 5.0F, 14.5F,
                new PlushBlock.Voice(RACCOON_SQUEAK, 0.95F, 0.15F, 0.9F, 0.6F),
                0, net.minecraft.world.item.Rarity.UNCOMMON, null);
        // Uses the same squeak as the raccoon, but the Voice's second argument is 1.30 instead of
        // 0.95. It also sets a squeakShift of 0.25, RARE rarity and a tooltip translation key,
        // which is handed to PlushItem.
        registerPlush(
                "trash_plush", MapColor.COLOR_LIGHT_GRAY, 5.0F, 14.5F,
                new PlushBlock.Voice(RACCOON_SQUEAK, 1.30F, 0.15F, 0.9F, 0.6F),
                0.25F, net.minecraft.world.item.Rarity.RARE, "block.minigamesarcade.trash_plush.tooltip");

        // Back to the short overload. None of these five names starts with "golden_" or "warden",
        // so all five items are UNCOMMON.
        registerPlush("wolf_plush", MapColor.SNOW, 5.0F, 14.0F, SoundEvents.WOLF_AMBIENT);
        registerPlush("rabbit_plush", MapColor.COLOR_BROWN, 4.6F, 15.5F, SoundEvents.RABBIT_AMBIENT);
        registerPlush("polar_bear_plush", MapColor.SNOW, 5.0F, 13.5F, SoundEvents.POLAR_BEAR_AMBIENT_BABY);
        registerPlush("armadillo_plush", MapColor.TERRACOTTA_PINK, 5.5F, 9.6F, SoundEvents.ARMADILLO_PEEK);
        registerPlush("strider_plush", MapColor.COLOR_RED, 5.0F, 16.0F, SoundEvents.STRIDER_HAPPY);
    }

    /**
     * Wraps a vanilla sound in PlushBlock.Voice.mob, keeping null as null. It fixes squeakShift at
     * 0 and the tooltip at null, and derives the rarity from the name, then delegates to the full
     * overload.
     */
    private static Block registerPlush(String name, MapColor color, float half, float height, @Nullable SoundEvent voice) {
        // Rarity comes from the name prefix alone: "warden_plush" and "golden_capybara_plush" give
        // RARE, and "cow_plush" gives UNCOMMON. Renaming a plush here can therefore change its
        // rarity.
        return registerPlush(name, color, half, height, voice == null ? null : PlushBlock.Voice.mob(voice), 0.0F, name.startsWith("golden_") || name.startsWith("warden") ? net.minecraft.world.item.Rarity.RARE : net.minecraft.world.item.Rarity.UNCOMMON, null);
    }

    /**
     * Builds the plush block and its PlushItem together. The half, height, voice and squeakShift
     * values go to the PlushBlock constructor, while rarity and tooltipKey configure only the
     * item.
     */
    private static Block registerPlush(String name, MapColor color, float half, float height,
                                       PlushBlock.@Nullable Voice voice, float squeakShift,
                                       net.minecraft.world.item.Rarity rarity, @Nullable String tooltipKey) {
        // Every plush shares strength 0.4 as both hardness and resistance, along with wool sounds,
        // no occlusion and lava ignition. Only the map colour varies between calls.
        Block plush = registerBlock(
                name,
                key -> new PlushBlock(BlockBehaviour.Properties.of()
                        .mapColor(color)
                        .strength(0.4F)
                        .sound(SoundType.WOOL)
                        .noOcclusion()
                        .ignitedByLava(), half, height, voice, squeakShift),
                (block, props) -> new com.example.item.PlushItem(block, props.rarity(rarity), tooltipKey)
        );
        // The add runs after registerBlock returns, so the list holds only plushes whose block and
        // item both registered; if registration throws, nothing is added.
        PLUSHIES.add(plush);
        return plush;
    }

    /**
     * HALF-based light: the UPPER half emits 10 and the lower half emits 5.
     */
    public static final Block CLAW_MACHINE = registerBlock(
            "claw_machine",
            key -> new ClawMachineBlock(machine(key).mapColor(MapColor.COLOR_PINK)
                    .lightLevel(state -> state.getValue(ClawMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 10 : 5)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * Machine preset with a constant light of 6 and a plain BlockItem.
     */
    public static final Block TICKET_MUNCHER = registerBlock(
            "ticket_muncher",
            key -> new TicketMuncherBlock(machine(key).mapColor(MapColor.COLOR_YELLOW).lightLevel(state -> 6)),
            BlockItem::new
    );

    /**
     * Skee ball defines its own properties instead of machine(): wood sounds, hardness 1.5 and
     * resistance 4.0. It still sets PushReaction.BLOCK and emits a constant light of 4.
     */
    public static final Block SKEE_BALL = registerBlock(
            "skee_ball",
            key -> new SkeeBallBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.5F, 4.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 4)),
            BlockItem::new
    );

    /**
     * The UPPER half emits 11 and the lower half emits 6.
     */
    public static final Block PINBALL_MACHINE = registerBlock(
            "pinball_machine",
            key -> new PinballMachineBlock(machine(key).mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(state -> state.getValue(PinballMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );
    /**
     * The UPPER half emits 11 and the lower half emits 7.
     */
    public static final Block GARDEN_DEFENSE = registerBlock(
            "garden_defense",
            key -> new GardenDefenseBlock(machine(key).mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(state -> state.getValue(GardenDefenseBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 7)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * The UPPER half emits 10 and the lower half emits 7.
     */
    public static final Block PLINKO_MACHINE = registerBlock(
            "plinko_machine",
            key -> new PlinkoMachineBlock(machine(key).mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .lightLevel(state -> state.getValue(PlinkoMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 10 : 7)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * The UPPER half emits 9 and the lower half emits 6. The item's Properties get RARE rarity
     * before DoubleHighBlockItem is built.
     */
    public static final Block COIN_PUSHER = registerBlock(
            "coin_pusher",
            key -> new CoinPusherBlock(machine(key).mapColor(MapColor.COLOR_RED)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(CoinPusherBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 9 : 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * The UPPER half emits 10 and the lower half emits 6, and the item is RARE.
     */
    public static final Block SLOT_MACHINE = registerBlock(
            "slot_machine",
            key -> new SlotMachineBlock(machine(key).mapColor(MapColor.COLOR_PURPLE)
                    .lightLevel(state -> state.getValue(SlotMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 10 : 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * machine() followed by sound(WOOD): the later call replaces the metal sound, so the table
     * keeps the preset's strength and piston rule but sounds like wood. It emits a constant light
     * of 7 and its item is a RARE BlockItem.
     */
    public static final Block ROULETTE_TABLE = registerBlock(
            "roulette_table",
            key -> new RouletteTableBlock(machine(key).sound(SoundType.WOOD).mapColor(MapColor.COLOR_GREEN).lightLevel(state -> 7)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * Same wood-over-metal override as the roulette table, with a constant light of 5.
     */
    public static final Block BLACKJACK_TABLE = registerBlock(
            "blackjack_table",
            key -> new BlackjackTableBlock(machine(key).sound(SoundType.WOOD).mapColor(MapColor.COLOR_GREEN).lightLevel(state -> 5)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * Light reads ArcadeCabinetBlock.HALF, not a property of GoldenCabinetBlock, so the golden
     * cabinet's states must contain that same property object, because getValue throws
     * IllegalArgumentException for a property the state lacks. The UPPER half emits 12 and the
     * lower half 7. Resistance is 8.0, the item is EPIC, and the id is "golden_arcade_cabinet".
     */
    public static final Block GOLDEN_CABINET = registerBlock(
            "golden_arcade_cabinet",
            key -> new GoldenCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(2.5F, 8.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 12 : 7)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.EPIC))
    );
    /**
     * Also reads ArcadeCabinetBlock.HALF, with the same requirement on this block's states. It
     * uses nether brick sounds, its UPPER half emits 11 and its lower half 6.
     */
    public static final Block BLOCK_SLAYER_CABINET = registerBlock(
            "block_slayer_cabinet",
            key -> new BlockSlayerCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NETHER)
                    .strength(2.5F, 8.0F)
                    .sound(SoundType.NETHER_BRICKS)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 6)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * Same shared-HALF rule as the golden cabinet. The UPPER half emits 10, the lower half 5, and
     * the item is RARE.
     */
    public static final Block BEAR_SNIP_MACHINE = registerBlock(
            "bear_snip_machine",
            key -> new BearSnipMachineBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(2.5F, 8.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 10 : 5)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * PushReaction.DESTROY makes a piston break the block instead of moving it. The item is EPIC
     * and stacksTo(1) limits it to one per slot.
     */
    public static final Block GIANT_BEAR_PLUSH = registerBlock(
            "giant_bear_plush",
            key -> new GiantBearPlushBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.8F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.EPIC).stacksTo(1))
    );
    /**
     * Built on the same GiantBearPlushBlock class as the bear, with only the colour changed to
     * SNOW. Like the bear, it is not added to PLUSHIES.
     */
    public static final Block GIANT_PANDA_PLUSH = registerBlock("giant_panda_plush",
            key -> new GiantBearPlushBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL)
                    .noOcclusion().pushReaction(PushReaction.DESTROY)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block,
                    props.rarity(net.minecraft.world.item.Rarity.EPIC).stacksTo(1)));


    /**
     * Reads ArcadeCabinetBlock.HALF as well and uses wood sounds. The UPPER half emits 11 and the
     * lower half emits 6.
     */
    public static final Block BEELINE_CABINET = registerBlock(
            "beeline_cabinet",
            key -> new BeelineCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.5F, 8.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 6)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * noCollission lets entities pass through the sign, and it emits a constant light of 12 in
     * every state. Its item is DecorBlockItem, given the string "neon_sign".
     */
    public static final Block NEON_SIGN = registerBlock(
            "neon_sign",
            key -> new com.example.block.NeonSignBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(0.8F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .noCollission()
                    .lightLevel(state -> 12)),
            (block, props) -> new com.example.item.DecorBlockItem(block, props, "neon_sign")
    );

    /**
     * The registry id is "leaderboard_board", not the field name, and that id is what saves,
     * models and recipes refer to. strength(1.5) sets both hardness and resistance to 1.5.
     */
    public static final Block LEADERBOARD = registerBlock(
            "leaderboard_board",
            key -> new com.example.block.LeaderboardBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> 8)),
            BlockItem::new
    );

    /**
     * Light depends on the PART enum: TOP emits 9 and every other part emits 4.
     */
    public static final Block HOOP_SHOT = registerBlock(
            "hoop_shot",
            key -> new com.example.block.HoopShotBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(com.example.block.HoopShotBlock.PART)
                            == com.example.block.HoopShotBlock.Part.TOP ? 9 : 4)),
            BlockItem::new
    );

    /**
     * Because || binds tighter than ?:, HOOD gives 10, DECK or RETURN gives 6, and anything else
     * gives 3. For example, a state with PART = RETURN fails the HOOD test and passes the second
     * test, so it emits 6.
     */
    public static final Block BOWLING_ALLEY = registerBlock(
            "bowling_alley",
            key -> new com.example.block.BowlingAlleyBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(com.example.block.BowlingAlleyBlock.PART)
                            == com.example.block.BowlingAlleyBlock.Part.HOOD ? 10
                            : state.getValue(com.example.block.BowlingAlleyBlock.PART)
                            == com.example.block.BowlingAlleyBlock.Part.DECK
                            || state.getValue(com.example.block.BowlingAlleyBlock.PART)
                            == com.example.block.BowlingAlleyBlock.Part.RETURN ? 6 : 3)),
            BlockItem::new
    );

    /**
     * A switch expression over the PART enum is evaluated for each block state to pick its light.
     */
    public static final Block DANCE_DASH = registerBlock(
            "dance_dash",
            key -> new com.example.block.DanceMachineBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_MAGENTA)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> switch (state.getValue(com.example.block.DanceMachineBlock.PART)) {
                        case TOP -> 11;
                        case MID -> 8;
                        case PAD -> 6;
                        // The default branch covers every other PART constant with 4 and keeps the
                        // switch expression complete if the enum gains constants.
                        default -> 4;
                    })),
            BlockItem::new
    );

    /**
     * The id is "air_hockey_table", and the block emits a constant light of 6.
     */
    public static final Block AIR_HOCKEY = registerBlock(
            "air_hockey_table",
            key -> new com.example.block.AirHockeyBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 6)),
            BlockItem::new
    );

    /**
     * The id "silverfish_smash" differs from the field name WHACK_MACHINE. Changing the string
     * changes the saved id, while the Java field can be renamed freely.
     */
    public static final Block WHACK_MACHINE = registerBlock(
            "silverfish_smash",
            key -> new com.example.block.WhackMachineBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 5)),
            BlockItem::new
    );

    /**
     * The id is "pig_rush". The block emits 10 only when PART is UPPER and 3 for every other part.
     */
    public static final Block RACE_CABINET = registerBlock(
            "pig_rush",
            key -> new com.example.block.RaceCabinetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(com.example.block.RaceCabinetBlock.PART)
                            == com.example.block.RaceCabinetBlock.Part.UPPER ? 10 : 3)),
            BlockItem::new
    );

    /**
     * Uses DoubleHighBlockItem like the two-tall machines, but the light reads no property, so
     * every state emits 6.
     */
    public static final Block PHOTO_BOOTH = registerBlock(
            "photo_booth",
            key -> new PhotoBoothBlock(machine(key).mapColor(MapColor.COLOR_RED).lightLevel(state -> 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * The id is "block_stacker". The UPPER half emits 12 and the lower half emits 9.
     */
    public static final Block STACKER_MACHINE = registerBlock(
            "block_stacker",
            key -> new StackerMachineBlock(machine(key).mapColor(MapColor.COLOR_YELLOW)
                    .lightLevel(state -> state.getValue(StackerMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 12 : 9)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );

    /**
     * Uses its own wood-sounding properties rather than the preset. It emits a constant light of 9
     * and its item is a RARE plain BlockItem.
     */
    public static final Block PRIZE_WHEEL = registerBlock(
            "prize_wheel",
            key -> new PrizeWheelBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 9)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    /**
     * The UPPER half emits 11, the lower half emits 6, and the item is RARE.
     */
    public static final Block CRASH_ROCKET = registerBlock(
            "crash_rocket",
            key -> new CrashRocketBlock(machine(key).mapColor(MapColor.COLOR_BLUE)
                    .lightLevel(state -> state.getValue(CrashRocketBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE))
    );

    // Trivia game.
    public static final Block QUIZ_MACHINE = registerBlock(
            "quiz_machine",
            key -> new QuizMachineBlock(machine(key).mapColor(MapColor.COLOR_PURPLE)
                    .lightLevel(state -> state.getValue(QuizMachineBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 11 : 6)),
            (block, props) -> new net.minecraft.world.item.DoubleHighBlockItem(block, props)
    );
    /**
     * Here PART is an integer property: values of 9 and above emit 10, lower values emit 4. A
     * state with PART = 8 therefore emits 4.
     */
    public static final Block SHOOTING_GALLERY = registerBlock("shooting_gallery",
            key -> new com.example.block.ShootingGalleryBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED).strength(2.0F, 6.0F).sound(SoundType.WOOD).noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(com.example.block.ShootingGalleryBlock.PART) >= 9 ? 10 : 4)),
            BlockItem::new);
    /**
     * Also an integer PART, but only the value 4 emits 10; every other value emits 3.
     */
    public static final Block HOOK_A_DUCK = registerBlock("hook_a_duck",
            key -> new com.example.block.HookADuckBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(2.0F, 6.0F).sound(SoundType.WOOD).noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(com.example.block.HookADuckBlock.PART) == 4 ? 10 : 3)),
            BlockItem::new);

    /**
     * A plain Block with no custom class. requiresCorrectToolForDrops means breaking it without a
     * suitable tool gives no drop, and which tools qualify is not set in this class.
     */
    public static final Block BUMPER_FLOOR = registerBlock(
            "bumper_floor",
            key -> new net.minecraft.world.level.block.Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()),
            BlockItem::new
    );
    /**
     * noCollission, together with isSuffocating and isViewBlocking both returning false, lets
     * entities move inside the block without suffocation damage or the in-block view overlay. It
     * breaks quickly at 0.4 and lava can ignite it.
     */
    public static final Block BALL_PIT = registerBlock(
            "ball_pit",
            key -> new com.example.block.BallPitBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.4F).sound(SoundType.WOOL)
                    .noCollission().noOcclusion().isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)
                    .ignitedByLava()),
            BlockItem::new
    );

    // ===== Decorative blocks =====
    public static final String[] NEON_COLORS = { "pink", "cyan", "purple", "lime", "yellow" };
    /**
     * Sized from NEON_COLORS so the two arrays stay parallel. Entries are null until the final
     * static block fills them after every field above has run.
     */
    public static final Block[] NEON_CARPETS = new Block[NEON_COLORS.length];

    /**
     * Each entry becomes an id suffix, as in "glow_tile_pink".
     */
    public static final String[] TILE_COLORS = { "pink", "cyan", "rainbow" };
    /**
     * Parallel to TILE_COLORS, and filled by the final static block.
     */
    public static final Block[] GLOW_TILES = new Block[TILE_COLORS.length];

    // Sounds
    private static SoundEvent registerSound(String name) {
        // Uses the same namespace as the blocks, so "plush.raccoon_squeak" becomes
        // minigamesarcade:plush.raccoon_squeak.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", name);
        // createVariableRangeEvent ties the audible range to playback volume. The same id serves
        // as both the registry key and the event's location.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Calls the two factories in order: the block first, then the item. The item factory receives
     * the registered block and a new Item.Properties, which each item lambda may adjust (rarity,
     * stack size) before constructing the item.
     */
    private static Block registerBlock(String name, java.util.function.Function<ResourceKey<Block>, Block> blockFactory,
                                       java.util.function.BiFunction<Block, Item.Properties, Item> itemFactory) {
        // One id serves both block and item, so each name must be unique across all calls in this
        // class. The "neon_carpet_" and "glow_tile_" prefixes plus a colour suffix keep the looped
        // names apart.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", name);
        // The block key is created before the block so it can be handed to the factory as its only
        // argument.
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        // Registry.register returns the value it was given, so the factory's block is what the
        // item wraps and what the caller's field stores.
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, blockFactory.apply(blockKey));

        // The item gets a separate ResourceKey in the item registry, built from the same
        // ResourceLocation.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        // Item registration comes after the block's, so an exception while building or registering
        // the block stops the item from being registered.
        Registry.register(BuiltInRegistries.ITEM, itemKey, itemFactory.apply(block, new Item.Properties()));
        return block;
    }

    /**
     * Must run during mod initialization, while the built-in registries still accept new entries.
     * Later calls do nothing more, because the class is already initialized.
     */
    public static void register() {
        // Calling this loads the class, which runs the static registrations above.
    }

    static {
        // Neon carpets — flat walkways that glow softly.
        net.minecraft.world.level.material.MapColor[] carpetColors = {
                MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_PURPLE,
                MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_YELLOW
        };
        // Both NEON_COLORS and carpetColors are indexed with i, so carpetColors must be at least
        // as long; a shorter array would throw ArrayIndexOutOfBoundsException during class
        // loading. For example, i = 3 registers "neon_carpet_lime" with COLOR_LIGHT_GREEN.
        for (int i = 0; i < NEON_COLORS.length; i++) {
            // Copied into a per-iteration local because the lambda below can capture only
            // effectively final variables, and i changes on each pass.
            net.minecraft.world.level.material.MapColor mc = carpetColors[i];
            // Uses the game's CarpetBlock. It breaks almost instantly at 0.1, lava can ignite it,
            // and every state glows at 3.
            NEON_CARPETS[i] = registerBlock(
                    "neon_carpet_" + NEON_COLORS[i],
                    key -> new net.minecraft.world.level.block.CarpetBlock(BlockBehaviour.Properties.of()
                            .mapColor(mc).strength(0.1F).sound(SoundType.WOOL)
                            .ignitedByLava().lightLevel(state -> 3)),
                    (block, props) -> new com.example.item.DecorBlockItem(block, props, "neon_carpet")
            );
        }

        // Glow tiles.
        net.minecraft.world.level.material.MapColor[] tileColors = {
                MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_MAGENTA
        };
        // Same parallel-array rule as the carpets: i = 2 registers "glow_tile_rainbow" with
        // COLOR_MAGENTA.
        for (int i = 0; i < TILE_COLORS.length; i++) {
            // Local copy for the lambda to capture, as with the carpets.
            net.minecraft.world.level.material.MapColor mc = tileColors[i];
            // Full plain blocks with glass sounds, hardness 1.2 and resistance 6.0, lit at 12 in
            // every state.
            GLOW_TILES[i] = registerBlock(
                    "glow_tile_" + TILE_COLORS[i],
                    key -> new net.minecraft.world.level.block.Block(BlockBehaviour.Properties.of()
                            .mapColor(mc).strength(1.2F, 6.0F).sound(SoundType.GLASS)
                            .lightLevel(state -> 12)),
                    (block, props) -> new com.example.item.DecorBlockItem(block, props, "glow_tile")
            );
        }
    }
}
