/*
 * Builds a point-of-interest type from every block state of the given blocks, then registers it in
 * the built-in registry under the given id.
 */
package com.example.platform;

import java.util.Arrays;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@code PointOfInterestHelper} equivalent: a point of interest made of every state of the
 * given blocks.
 */
public final class PointOfInterestHelper {

    private PointOfInterestHelper() {
    }

    public static PoiType register(ResourceLocation id, int ticketCount, int searchDistance, Block... blocks) {
        // The states of all blocks are flattened into one immutable set. A block given twice adds
        // nothing more, and no blocks give an empty set.
        ImmutableSet<BlockState> states = Arrays.stream(blocks)
                .flatMap(b -> b.getStateDefinition().getPossibleStates().stream())
                .collect(ImmutableSet.toImmutableSet());
        // Registry.register returns the PoiType it was given, so a caller can keep it as a
        // constant.
        return Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id,
                new PoiType(states, ticketCount, searchDistance));
    }
}
