/*
 * Holds the display state of a whack-a-mole round so clients can draw it. start resets the
 * per-hole arrays and opens a round, update copies each new snapshot of score and holes from the
 * caller, and finish closes the round, empties the holes and records the tickets and the finish
 * time. Each of these three calls sync, which marks the entity dirty and, on the server, sends a
 * block update; start and finish also keep at most five top scores. Clients read the whole saved
 * state through getUpdateTag. Tick arrays are saved as long lists and are padded or cut to HOLES
 * entries when loaded.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ScoreEntry;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Silverfish Smash board: the round shown on the machine (player, score, combo, the eight
 * holes' moles) and the top scores, synced to clients through block updates.
 */
public class WhackMachineBlockEntity extends CompatBlockEntity {
    /**
     * Every per-hole array is sized to this, and copied or loaded arrays are padded with zeros or
     * cut to fit it.
     */
    public static final int HOLES = 8;

    private boolean active;
    private String player = "";
    private int score;
    private int combo;
    private int smashed;
    /**
     * Game-time bounds of the round as passed to start; they are saved and restored with the rest.
     */
    private long start;
    private long end;
    /** Game time the last round finished. */
    private long finishTick = Long.MIN_VALUE / 2;
    /** Tickets paid for the last round, or -1 when none were awarded. */
    private int lastTickets = -1;
    // Per hole: 0 empty, 1 normal, 2 golden, 3 decoy; pop-up, duck and hit ticks; points scored.
    private int[] kind = new int[HOLES];
    private long[] up = new long[HOLES];
    private long[] down = new long[HOLES];
    private long[] hit = new long[HOLES];
    private int[] pts = new int[HOLES];
    /**
     * setTop keeps this at five entries or fewer; the getter hands out this live list.
     */
    private final List<ScoreEntry> top = new ArrayList<>();

    public WhackMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WHACK_MACHINE, pos, state);
        // Unlike the zero-filled arrays, hit needs -1 in every hole, so that a fresh board shows
        // no hole as hit.
        Arrays.fill(hit, -1L);
    }

    public boolean active() { return active; }
    public String player() { return player; }
    public int score() { return score; }
    public long finishTick() { return finishTick; }
    public List<ScoreEntry> top() { return top; }
    /** What is up in a hole: 0 empty, 1 normal, 2 golden, 3 decoy. */
    public int kind(int hole) { return kind[hole]; }

    public void start(String player, long start, long end, List<ScoreEntry> top) {
        this.active = true;
        this.player = player;
        this.start = start;
        this.end = end;
        this.score = 0;
        this.combo = 0;
        this.smashed = 0;
        // New arrays replace the old ones: every hole starts empty, with zero ticks and points,
        // and hit is reset to -1 just below.
        this.kind = new int[HOLES];
        this.up = new long[HOLES];
        this.down = new long[HOLES];
        this.hit = new long[HOLES];
        Arrays.fill(this.hit, -1L);
        this.pts = new int[HOLES];
        setTop(top);
        sync();
    }

    /** The round's state; the arrays are copied, since the caller keeps changing them. */
    public void update(int score, int combo, int smashed, int[] kind, long[] up, long[] down, long[] hit, int[] pts) {
        this.score = score;
        this.combo = combo;
        this.smashed = smashed;
        // Arrays.copyOf detaches the fields from the caller's arrays and forces length HOLES: a
        // shorter array is padded with zeros and a longer one is cut.
        this.kind = Arrays.copyOf(kind, HOLES);
        this.up = Arrays.copyOf(up, HOLES);
        this.down = Arrays.copyOf(down, HOLES);
        this.hit = Arrays.copyOf(hit, HOLES);
        this.pts = Arrays.copyOf(pts, HOLES);
        sync();
    }

    /** Ends the round on the display; {@code tickets} is -1 when nothing was awarded. */
    public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
        // Only combo and the mole kinds are reset. The up, down, hit and pts arrays and smashed
        // keep the last round's values until the next start.
        this.active = false;
        this.score = score;
        this.lastTickets = tickets;
        this.finishTick = now;
        this.combo = 0;
        this.kind = new int[HOLES];
        setTop(top);
        sync();
    }

    private void setTop(List<ScoreEntry> top) {
        this.top.clear();
        // Keeps the first five entries in the given order: a list of seven keeps indexes 0 to 4,
        // and an empty list empties the board.
        for (int i = 0; i < Math.min(5, top.size()); i++) this.top.add(top.get(i));
    }

    private void sync() {
        setChanged();
        // Flag 2 sends the change to clients.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Turns a loaded list into a HOLES-length array; missing positions stay 0 and extra entries
     * are ignored.
     */
    private static long[] longs(List<Long> list) {
        long[] out = new long[HOLES];
        for (int i = 0; i < Math.min(HOLES, list.size()); i++) out[i] = list.get(i);
        return out;
    }

    /**
     * Boxes every value in order for the list codec, with no change in length.
     */
    private static List<Long> list(long[] values) {
        List<Long> out = new ArrayList<>(values.length);
        for (long v : values) out.add(v);
        return out;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        score = input.getIntOr("score", 0);
        combo = input.getIntOr("combo", 0);
        smashed = input.getIntOr("smashed", 0);
        start = input.getLongOr("start", 0L);
        end = input.getLongOr("end", 0L);
        finishTick = input.getLongOr("finish", Long.MIN_VALUE / 2);
        lastTickets = input.getIntOr("last_tickets", -1);
        // A missing array loads as HOLES zeros through copyOf padding.
        kind = Arrays.copyOf(input.getIntArray("kind").orElse(new int[0]), HOLES);
        pts = Arrays.copyOf(input.getIntArray("pts").orElse(new int[0]), HOLES);
        up = longs(input.read("up", Codec.LONG.listOf()).orElse(List.of()));
        down = longs(input.read("down", Codec.LONG.listOf()).orElse(List.of()));
        List<Long> hits = input.read("hit", Codec.LONG.listOf()).orElse(List.of());
        // The -1 fallback applies only when the hit list is missing or empty. A short list leaves
        // its missing holes at 0, because longs pads with zeros.
        hit = longs(hits);
        // A hit tick of -1 means "not hit".
        if (hits.isEmpty()) Arrays.fill(hit, -1L);
        // Saved lists longer than five are cut here as well.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("score", score);
        output.putInt("combo", combo);
        output.putInt("smashed", smashed);
        output.putLong("start", start);
        output.putLong("end", end);
        // The no-finish fallback value is saved like any other tick, so a reload keeps it
        // unchanged.
        output.putLong("finish", finishTick);
        output.putInt("last_tickets", lastTickets);
        output.putIntArray("kind", kind);
        output.putIntArray("pts", pts);
        output.store("up", Codec.LONG.listOf(), list(up));
        output.store("down", Codec.LONG.listOf(), list(down));
        // Saved as a long list like up and down, so the -1 not-hit markers survive the round trip.
        output.store("hit", Codec.LONG.listOf(), list(hit));
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // On each sync, clients receive every saved field, including the top scores and all hole
        // arrays.
        return saveCustomOnly(registries);
    }
}
