/*
 * Holds one jackpot pot together with a claim count and the last winner and payout, saved through
 * the codec below. Tickets flow in through add, which caps the pot, and claim pays the whole pot
 * out and reseeds it at 100.
 */
package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Jackpot pot and claim record, kept as {@code SavedData} in the overworld {@code DataStorage}.
 */
public final class ArcadeJackpotSavedData extends CompatSavedData {

    /**
     * Each field is optional and falls back to the same values the no-argument constructor uses
     * (100, 0, "", 0), so a save missing any field still loads.
     */
    public static final Codec<ArcadeJackpotSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("pot", 100).forGetter(d -> d.pot),
            Codec.INT.optionalFieldOf("wins", 0).forGetter(d -> d.wins),
            Codec.STRING.optionalFieldOf("last_winner", "").forGetter(d -> d.lastWinner),
            Codec.INT.optionalFieldOf("last_amount", 0).forGetter(d -> d.lastAmount)
    ).apply(i, ArcadeJackpotSavedData::new));

    public static final SavedDataType<ArcadeJackpotSavedData> TYPE =
            new SavedDataType<>(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_jackpot"),
                    ArcadeJackpotSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    private int pot;
    private int wins;
    private String lastWinner;
    private int lastAmount;

    public ArcadeJackpotSavedData() {
        this(100, 0, "", 0);
    }

    public ArcadeJackpotSavedData(int pot, int wins, String lastWinner, int lastAmount) {
        this.pot = pot;
        this.wins = wins;
        this.lastWinner = lastWinner;
        this.lastAmount = lastAmount;
    }

    /**
     * Looked up by TYPE in the overworld storage, so every dimension reads and changes the same
     * pot.
     */
    public static ArcadeJackpotSavedData get(MinecraftServer server) {
        return get(server.overworld().getDataStorage(), TYPE);
    }

    public int pot() {
        return pot;
    }

    /** Tickets toward the jackpot, clamped at 5000. Dirties only on an actual change. */
    public void add(int tickets) {
        if (tickets <= 0) {
            return;
        }
        // Example: a pot of 4990 plus 30 tickets gives 5000; once at 5000, next equals pot and
        // nothing is marked dirty.
        int next = Math.min(5000, pot + tickets);
        if (next != pot) {
            pot = next;
            setDirty();
        }
    }

    /** Pays out the whole pot to {@code winner}, resets it to the seed, and returns the amount won. */
    public int claim(String winner) {
        int won = pot;
        // Claiming has no precondition, so even an untouched seed pot of 100 pays out and counts
        // as a win.
        pot = 100;
        wins++;
        lastWinner = winner;
        lastAmount = won;
        setDirty();
        return won;
    }
}
