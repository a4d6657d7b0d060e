/*
 * Rewrites arcade cabinet blocks as a structure template is placed, and returns every other block
 * unchanged. Each cabinet gets a RandomSource seeded from the placement's target position and the
 * block's position inside the template, so the same cabinet in the same placement always gets the
 * same outcome. A gold cabinet becomes air when its first roll fails, and any cabinet that stays
 * gets a skin drawn from the non-addon skins.
 */
package com.example.world;

import com.example.ModBlocks;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Structure processor for arcade cabinets: a gold cabinet in the template is
 * replaced by air half of the time, and every cabinet that stays gets a random
 * non-addon skin. The choice is seeded from the placement and template position.
 */
public final class ArcadeCabinetProcessor extends StructureProcessor {

    /**
     * One stateless instance is shared, and the codec has no fields and always decodes to it.
     */
    public static final ArcadeCabinetProcessor INSTANCE = new ArcadeCabinetProcessor();
    public static final MapCodec<ArcadeCabinetProcessor> CODEC = MapCodec.unit(() -> INSTANCE);
    public static final StructureProcessorType<ArcadeCabinetProcessor> TYPE = () -> CODEC;

    private ArcadeCabinetProcessor() {}

    @Override
    protected StructureProcessorType<?> getType() {
        return TYPE;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level,
                                                             BlockPos targetPosition,
                                                             BlockPos referencePos,
                                                             StructureTemplate.StructureBlockInfo original,
                                                             StructureTemplate.StructureBlockInfo info,
                                                             StructurePlaceSettings settings) {

        // A null input is passed on as null rather than processed.
        if (info == null) return null;

        BlockState state = info.state();

        if (!state.is(ModBlocks.ARCADE_CABINET)) {
            return info;
        }

        // Mixes a hash of the target position's X and Z (Y fixed at 0) with the template-local X
        // and Z. Different spots in one placement, and the same spot in different placements,
        // therefore draw different sequences. Y plays no part, so two cabinets stacked in one
        // template column share a seed.
        long seed = Mth.getSeed(targetPosition.getX(), 0, targetPosition.getZ())
                ^ (original.pos().getX() * 341873128712L + original.pos().getZ() * 132897987541L);

        RandomSource random = RandomSource.create(seed);

        boolean isGold = state.getValue(ArcadeCabinetBlock.SKIN) == CabinetSkin.GOLD;
        // The roll is taken for every cabinet, but it only decides the fate of gold ones, and
        // non-gold cabinets are always kept.
        boolean spawn = random.nextFloat() < 0.5f;

        if (isGold && !spawn) {
            // Replaces the cabinet with air and no block entity data, so nothing remains at that
            // spot.
            return new StructureTemplate.StructureBlockInfo(info.pos(), Blocks.AIR.defaultBlockState(), null);
        }

        // Rebuilt for each cabinet. At least one skin must have fromAddon false, since nextInt
        // rejects a zero bound. A gold cabinet that stays is also re-skinned here, so it may end
        // up with any non-addon skin.
        CabinetSkin[] skins = Arrays.stream(CabinetSkin.values())
                .filter(skin -> !skin.fromAddon())
                .toArray(CabinetSkin[]::new);
        CabinetSkin chosen = skins[random.nextInt(skins.length)];
        // Keeps the original NBT and every other state property and changes only SKIN.
        return new StructureTemplate.StructureBlockInfo(info.pos(),
                state.setValue(ArcadeCabinetBlock.SKIN, chosen), info.nbt());
    }
}
