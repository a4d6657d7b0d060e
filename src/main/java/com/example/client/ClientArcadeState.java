package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * The client's cache of what the server last said about the arcade: each cabinet's boards and
 * per-game scores, the jackpot pot and the daily challenge; plus the local player's wallet read
 * from the inventory.
 */
public final class ClientArcadeState {
    private ClientArcadeState() {
    }

    /** The daily challenge as last sent. */
    public record Daily(String game, int target, boolean done, int streak, int bonus) {}

    private static final Map<BlockPos, List<List<ScoreEntry>>> BOARDS = new HashMap<>();
    private static final Map<BlockPos, Map<ArcadeGame, List<ScoreEntry>>> SCORES = new HashMap<>();
    private static int pot;
    @Nullable
    private static Daily daily;

    /** Every game's leaderboard for a cabinet, in the order the server sent them. */
    public static void setBoards(BlockPos pos, List<List<ScoreEntry>> boards) {
        // The position is made immutable because it becomes a map key. List.copyOf snapshots the
        // boards, so later changes to the caller's list don't reach the cache, and it throws on
        // null elements.
        BOARDS.put(pos.immutable(), List.copyOf(boards));
    }

    /** The cabinet's boards, or an empty list when none arrived yet. */
    public static List<List<ScoreEntry>> boards(BlockPos pos) {
        return BOARDS.getOrDefault(pos, List.of());
    }

    public static void setPot(int amount) {
        pot = amount;
    }

    /** The jackpot pot as last sent. */
    public static int pot() {
        return pot;
    }

    /** One game's scoreboard at a cabinet, after a submission. */
    public static void setScores(BlockPos pos, ArcadeGame game, List<ScoreEntry> scores) {
        // Replaces only this game's list. The other games' scores at the same cabinet are kept.
        SCORES.computeIfAbsent(pos.immutable(), p -> new HashMap<>()).put(game, List.copyOf(scores));
    }

    public static void setDaily(String game, int target, boolean done, int streak, int bonus) {
        daily = new Daily(game, target, done, streak, bonus);
    }

    /** The daily challenge, or null before the server sent one. */
    @Nullable
    public static Daily daily() {
        return daily;
    }

    /** How many of {@code item} the local player carries (0 with no player). */
    public static int count(Item item) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Counted from the live inventory on every call, never cached.
        return player == null ? 0 : player.getInventory().countItem(item);
    }

    /** The local player's play tokens. */
    public static int wallet() {
        return count(ArcadeEconomy.playItem());
    }

    /** Whether play is free: Creative, where the server grants runs without tokens. */
    public static boolean freePlay() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Read from the client's own copy of the player's abilities, where instabuild is set in
        // Creative.
        return player != null && player.getAbilities().instabuild;
    }
}
