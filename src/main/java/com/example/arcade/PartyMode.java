package com.example.arcade;

import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.platform.ServerLifecycleEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Party Mode — a playing mini jukebox gives players standing at the
 * machines it knows about a +15% ticket bonus.
 */
public final class PartyMode {

    /**
     * Horizontal and vertical reach, in blocks, from a machine centre. It is compared squared,
     * 20.25.
     */
    private static final double BOOST_REACH = 4.5;
    /** Squared distance from the jukebox within which a player can be hyped. */
    private static final double PARTY_REACH_SQR = 18.5 * 18.5;

    /** Jukeboxes currently running a party, per level, maintained through
     *  {@link #start}/{@link #stop}. */
    private static final Map<ServerLevel, Set<MiniJukeboxBlockEntity>> ACTIVE =
        new IdentityHashMap<>();

    private PartyMode() {}

    public static void register() {
        // The keys are level objects. Clearing on stop keeps stale levels and block entities from
        // surviving into the next server start in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }

    /** Marks a jukebox as running a party. */
    public static void start(ServerLevel level, MiniJukeboxBlockEntity be) {
        // Identity sets are used so that each block entity instance counts once, whatever its
        // equals does.
        ACTIVE.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(be);
    }

    /** Ends a jukebox's party. */
    public static void stop(ServerLevel level, MiniJukeboxBlockEntity be) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set != null) {
            set.remove(be);
            if (set.isEmpty()) {
                // Empty sets are removed so that hyped() can exit at once for levels without a
                // party.
                ACTIVE.remove(level);
            }
        }
    }

    public static boolean hyped(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set == null || set.isEmpty()) {
            return false;
        }
        double reach2 = BOOST_REACH * BOOST_REACH;
        for (MiniJukeboxBlockEntity be : set) {
            // Jukeboxes that were removed or stopped without calling stop() are skipped here
            // rather than pruned.
            if (be.isRemoved() || !be.isPlaying()) {
                continue;
            }
            // The cheap check against the jukebox (18.5 blocks) runs first, before testing each
            // machine it knows about.
            if (player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) > PARTY_REACH_SQR) {
                continue;
            }
            for (BlockPos m : be.machines()) {
                if (player.distanceToSqr(m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5)
                        <= reach2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bonus tickets for a hyped player's win: 15%, at least one.
     */
    public static int bonus(ServerPlayer player, int tickets) {
        if (tickets <= 0 || !hyped(player)) {
            return 0;
        }
        // The bonus is rounded and at least 1. Examples: 10 tickets gives 2 (1.5 rounds up), 3
        // tickets gives 1, and 40 gives 6.
        return Math.max(1, Math.round(tickets * ArcadeEconomy.PARTY_TICKET_BONUS));
    }

    /**
     * Collects the primary positions of the machines around {@code centre}.
     */
    public static void scanMachines(Level level, BlockPos centre, int r, List<BlockPos> out) {
        // The vertical reach is half the radius, but at least 3. Only primary positions are kept,
        // so a multi-block machine is listed once.
        scan(level, centre, r, Math.max(3, r / 2), AmbientMusic::isMachine,
            (pos, state) -> {
                if (AmbientMusic.primary(state, pos).equals(pos)) {
                    out.add(pos.immutable());
                }
            });
    }

    /** Fires when a block matching the filter is found. */
    public interface Hit {
        /**
         * The position is a shared mutable object that changes after the call. Copy it with
         * immutable() to keep it.
         */
        void accept(BlockPos.MutableBlockPos pos, BlockState state);
    }

    /**
     * Walks the loaded chunk sections in a box {@code r} blocks out
     * horizontally and {@code vertical} blocks up and down, calling
     * {@code hit} for every block state that matches {@code filter}.
     * Sections whose palette cannot contain a match are skipped.
     */
    public static void scan(Level level, BlockPos centre, int r, int vertical,
                            Predicate<BlockState> filter, Hit hit) {
        int x0 = centre.getX() - r, x1 = centre.getX() + r;
        int z0 = centre.getZ() - r, z1 = centre.getZ() + r;
        // The Y range is clamped to the build limits, so the section index check below rarely
        // fails.
        int y0 = Math.max(level.getMinBuildHeight(), centre.getY() - vertical);
        int y1 = Math.min(level.getMaxBuildHeight() - 1, centre.getY() + vertical);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                // Only walk fully loaded chunks; never load new ones.
                if (!(level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) instanceof LevelChunk chunk)) {
                    continue;
                }
                for (int sy = SectionPos.blockToSectionCoord(y0); sy <= SectionPos.blockToSectionCoord(y1); sy++) {
                    int idx = level.getSectionIndexFromSectionY(sy);
                    if (idx < 0 || idx >= level.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.getSection(idx);
                    // maybeHas checks the section palette, so sections that cannot contain a match
                    // are skipped without reading any blocks.
                    if (section.hasOnlyAir() || !section.maybeHas(filter)) {
                        continue;
                    }
                    // This is the intersection of the scan box with the 16-block section. The
                    // coordinates are masked with &15 for local lookup.
                    int ax = Math.max(x0, cx << 4), bx = Math.min(x1, (cx << 4) + 15);
                    int ay = Math.max(y0, sy << 4), by = Math.min(y1, (sy << 4) + 15);
                    int az = Math.max(z0, cz << 4), bz = Math.min(z1, (cz << 4) + 15);
                    for (int y = ay; y <= by; y++) {
                        for (int z = az; z <= bz; z++) {
                            for (int x = ax; x <= bx; x++) {
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (filter.test(state)) {
                                    m.set(x, y, z);
                                    hit.accept(m, state);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Snapshot of the jukeboxes running a party in this level. */
    public static List<MiniJukeboxBlockEntity> active(ServerLevel level) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        // A copy is returned so that callers can iterate it while start() or stop() changes the
        // live set.
        return set == null ? List.of() : new ArrayList<>(set);
    }
}
