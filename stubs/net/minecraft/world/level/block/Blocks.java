// Stand-in for Minecraft's Blocks (host, not rebuilt): the vanilla blocks the mod names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air",
            new Block(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    /**
     * The correct-tool requirement that Minecraft sets for stone and the ores is left out of these
     * properties.
     */
    public static final Block STONE = register("stone", solid(MapColor.STONE, 1.5F, SoundType.STONE));
    public static final Block DIRT = register("dirt", solid(MapColor.DIRT, 0.5F, SoundType.GRAVEL));
    /**
     * Sand is a plain Block here, so it never falls, unlike Minecraft's falling sand.
     */
    public static final Block SAND = register("sand", solid(MapColor.SAND, 0.5F, SoundType.SAND));
    public static final Block GLASS = register("glass",
            new Block(BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block DIAMOND_ORE = register("diamond_ore", solid(MapColor.STONE, 3.0F, SoundType.STONE));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore",
            solid(MapColor.DEEPSLATE, 4.5F, SoundType.STONE));
    public static final Block SHORT_GRASS = register("short_grass", plant());
    public static final Block FERN = register("fern", plant());
    /**
     * Water and lava are plain Blocks with no fluid state here, unlike Minecraft's liquid blocks,
     * so nothing flows.
     */
    public static final Block WATER = register("water", fluid(MapColor.WATER));
    public static final Block LAVA = register("lava", fluid(MapColor.FIRE));

    private Blocks() {
    }

    private static Block solid(MapColor color, float strength, SoundType sound) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color).strength(strength, 6.0F).sound(sound));
    }

    private static Block plant() {
        return new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission()
                .instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
    }

    private static Block fluid(MapColor color) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color).replaceable().noCollission()
                .strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable());
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
