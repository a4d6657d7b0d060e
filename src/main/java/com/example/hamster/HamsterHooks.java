package com.example.hamster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Extension points for the hamster feature. Unset hooks leave cages and hamsters on their
 * plain behaviour.
 */
public final class HamsterHooks {

    /** Block tag for hamster cage doors. */
    public static final TagKey<Block> CAGE_DOORS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster_cage_doors"));

    /** Interaction chain, first non-null result wins; runs before the built-in treat/sit/pickup handling. */
    @FunctionalInterface
    public interface Interaction {
        /**
         * Returning null passes the click to the next hook and then to the built-in handling.
         */
        @Nullable InteractionResult interact(HamsterEntity hamster, Player player, InteractionHand hand, ItemStack held);
    }

    /**
     * Copy-on-write lets hooks register while an interaction is walking the list.
     */
    public static final List<Interaction> INTERACTIONS = new CopyOnWriteArrayList<>();

    /** Supplies the offspring when two hamsters breed. */
    @FunctionalInterface
    public interface Breeding {
        @Nullable AgeableMob offspring(HamsterEntity parent, ServerLevel level, AgeableMob partner);
    }

    @Nullable
    public static Breeding breeding;

    /** The ball item given back when a hamster leaves its ball; empty by default. */
    public static Supplier<ItemStack> ballItem = () -> ItemStack.EMPTY;

    /**
     * Trip logic for hamster cages. When unset, a cage just holds its hamster and drops any trip.
     */
    @Nullable
    public static CageTrips cageTrips;

    public interface CageTrips {
        /** Advance one cage's trip on the server. */
        void tick(HamsterCageBlockEntity cage, ServerLevel level, long now);
        /** Path of the current trip from this cage. */
        List<float[]> line(HamsterCageBlockEntity cage);
        /**
         * Total length of a path built by line.
         */
        float length(List<float[]> line);
        /** Position on this cage's trip, or null. */
        float @Nullable [] where(HamsterCageBlockEntity cage, float x, float z);
    }

    private HamsterHooks() {
    }
}
