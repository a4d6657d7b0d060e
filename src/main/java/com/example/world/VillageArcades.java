/*
 * Hooks arcade content into vanilla villages and tracks the players who find it. register adds the
 * cabinet processor type and two listeners. At server start, inject appends each biome's arcade
 * pool entries into the matching vanilla houses pool, updating both the expanded templates list
 * and rawTemplates. At the end of ticks, tick checks each player and, when one stands inside a
 * village piece built from an arcade template, found records that piece for the player and grants
 * progress the first time. isArcade is the shared test for arcade pieces, used both to skip pools
 * already changed and to match pieces around players.
 */
package com.example.world;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.platform.ServerLifecycleEvents;
import com.example.platform.ServerTickEvents;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Village arcades. Two pieces:
 *
 * 1) At server start, the arcade village templates are appended into each
 *    vanilla village house pool, so arcade pieces generate inside villages.
 * 2) A periodic per-player check: standing inside a village arcade piece
 *    records it once per player and awards the local_arcade.found progress.
 *
 * ArcadeCabinetProcessor inside the templates picks each cabinet's skin per
 * placement.
 */
public final class VillageArcades {

    /** Biomes whose village house pools get the arcade pieces. */
    public static final String[] BIOMES = {"plains", "desert", "savanna", "snowy", "taiga"};

    /**
     * Shared by pool ids and template paths: inject looks up pools named with it plus a biome, and
     * isArcade treats any minigamesarcade template whose path starts with it as an arcade.
     */
    private static final String TEMPLATE_PREFIX = "village/arcade_";
    /**
     * Counted in server ticks; at the usual 20 ticks per second, players are checked about every
     * two seconds.
     */
    private static final int CHECK_INTERVAL = 40;

    private VillageArcades() {
    }

    public static void register() {
        // Registered under minigamesarcade:arcade_cabinets, the id by which processor lists can
        // refer to this type.
        Registry.register(BuiltInRegistries.STRUCTURE_PROCESSOR,
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_cabinets"),
                ArcadeCabinetProcessor.TYPE);
        ServerLifecycleEvents.SERVER_STARTING.register(VillageArcades::inject);
        ServerTickEvents.END_SERVER_TICK.register(VillageArcades::tick);
    }

    private static void inject(MinecraftServer server) {
        Registry<StructureTemplatePool> pools = server.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        int added = 0;
        for (String biome : BIOMES) {
            Optional<StructureTemplatePool> ours = pools.getOptional(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", TEMPLATE_PREFIX + biome));
            Optional<StructureTemplatePool> houses = pools.getOptional(
                    ResourceLocation.withDefaultNamespace("village/" + biome + "/houses"));
            // A biome missing either pool is logged and skipped, and the other biomes still
            // proceed.
            if (ours.isEmpty() || houses.isEmpty()) {
                MiniGamesArcade.LOGGER.warn("Village arcade: pool missing for {} (ours={}, houses={})",
                        biome, ours.isPresent(), houses.isPresent());
                continue;
            }
            StructureTemplatePool target = houses.get();
            try {
                ObjectArrayList<StructurePoolElement> list = target.templates;
                // If the expanded list already holds an arcade element, this pool was handled
                // earlier, so running inject again adds no duplicates.
                if (list.stream().anyMatch(VillageArcades::isArcade)) {
                    continue; // already present
                }
                // rawTemplates is copied into a mutable list so that new pairs can be appended
                // before it is swapped back in.
                List<Pair<StructurePoolElement, Integer>> raw = new ArrayList<>(target.rawTemplates);
                for (Pair<StructurePoolElement, Integer> e : ours.get().rawTemplates) {
                    StructurePoolElement element = e.getFirst();
                    // templates holds each element repeated by its weight, so adding it
                    // VILLAGE_ARCADE_WEIGHT times is what gives it that weight in random
                    // selection. Every element from ours gets this weight, not the weight it had
                    // in ours.
                    for (int n = 0; n < ArcadeEconomy.VILLAGE_ARCADE_WEIGHT; n++) {
                        list.add(element);
                    }
                    raw.add(Pair.of(element, ArcadeEconomy.VILLAGE_ARCADE_WEIGHT));
                }
                // Stored back as an unmodifiable copy.
                target.rawTemplates = List.copyOf(raw);
                added++;
            } catch (RuntimeException e) {
                MiniGamesArcade.LOGGER.error("Village arcade: could not add to village/{}/houses", biome, e);
            }
        }
        // added counts only the pools changed in this call; pools skipped as already present are
        // not counted.
        MiniGamesArcade.LOGGER.info("Village arcades added to {} village house pools (weight {})",
                added, ArcadeEconomy.VILLAGE_ARCADE_WEIGHT);
    }

    private static void tick(MinecraftServer server) {
        // With CHECK_INTERVAL 40, ticks 0, 40 and 80 run the check, and every other tick returns
        // at once.
        if (server.getTickCount() % CHECK_INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) {
                continue;
            }
            ServerLevel level = player.serverLevel();
            BlockPos pos = player.blockPosition();
            // Skips positions in unloaded chunks before asking for structure data.
            if (!level.isLoaded(pos)) {
                continue;
            }
            // Looks for a village start with a piece covering the position; a player outside every
            // village piece gets null.
            StructureStart start = level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE);
            if (start == null || !start.isValid()) {
                continue;
            }
            // Match the arcade piece that actually contains the player.
            for (StructurePiece piece : start.getPieces()) {
                // A village may hold many pieces. Only a pool piece whose box contains the player
                // and whose element is an arcade counts, and break stops at the first match, so
                // found runs at most once per player per check.
                if (piece instanceof PoolElementStructurePiece pe
                        && pe.getBoundingBox().isInside(pos)
                        && isArcade(pe.getElement())) {
                    found(server, player, level, pe.getPosition());
                    break;
                }
            }
        }
    }

    public static boolean isArcade(StructurePoolElement element) {
        // Elements that are not SinglePoolElement are never treated as arcades.
        if (!(element instanceof SinglePoolElement single)) {
            return false;
        }
        try {
            // The template is an Either, and only its left side, a template id, is checked. An
            // element that holds a template object directly yields null and returns false.
            ResourceLocation loc = single.template.left().orElse(null);
            // For example, minigamesarcade:village/arcade_plains matches, while the same path
            // under the minecraft namespace does not.
            return loc != null && "minigamesarcade".equals(loc.getNamespace())
                    && loc.getPath().startsWith(TEMPLATE_PREFIX);
        } catch (RuntimeException e) {
            // Any runtime failure while reading the template counts as not an arcade.
            return false;
        }
    }

    private static void found(MinecraftServer server, ServerPlayer player, ServerLevel level, BlockPos piecePos) {
        // Joins the dimension id with the piece position packed into a long, so each arcade piece
        // has one key per dimension and every revisit of that piece reuses it.
        String key = "village_arcade." + level.dimension().location() + "." + piecePos.asLong();
        // The entry is stored under the player's name with value 1. The stat and progress below
        // are granted only when record returns true, so repeat visits that return false give
        // nothing.
        boolean first = ArcadePlayerBestsSavedData.get(server).record(player.getName().getString(), key, 1);
        if (first) {
            player.awardStat(ArcadeProgress.ARCADES_FOUND);
            ArcadeProgress.award(player, "local_arcade", "found");
        }
    }
}
