/*
 * Holds one bowling game's lane state for display and saving, while other code drives it: start
 * opens a game, then each throw goes roll, result, sweep and ready, and finish closes the game.
 * Every one of these stores the new phase with the game time it began, marks the block changed
 * and, on the server, sends a block update. Clients then receive the same fields that are saved.
 * The rolls are kept raw, and score() replays them into a fresh BowlingScore.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.arcade.ScoreEntry;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bowling lane's display, kept on the START block: the game being bowled (player, rolls,
 * standing pins), the lane phase (0 ready, 1 rolling, 2 report, 3 sweep), the last throw (so
 * clients can replay it), the last callout and the top scores. Synced to clients.
 */
public class BowlingLaneBlockEntity extends CompatBlockEntity {
    /** All ten pins standing. */
    private static final int FULL_RACK = 1023;

    /**
     * Set by start and cleared by finish. Finish keeps rolls and rack, so score() still reads back
     * the finished game.
     */
    private boolean active;
    private String player = "";
    /**
     * Pins knocked down by each roll, in order. Only result replaces the array, and it does so
     * whole.
     */
    private int[] rolls = new int[0];
    private int rack = FULL_RACK;
    private int phase;
    /**
     * Game time at which the current phase began. setPhase always sets it together with phase.
     */
    private long phaseTick;
    // The last throw, replayed by clients from the same seed.
    private BowlingSim.Throw spec = new BowlingSim.Throw(0, 0, 0, 0);
    private long seed;
    /**
     * Length of the last throw's animation in ticks. Its default of 40 matches the fallback used
     * on load.
     */
    private int rollTicks = 40;
    /** 0 none, 1 gutter, 2 spare, 3 strike, 4 double, 5 run, 6 split, 7 miss, 8 pins. */
    private int callout;
    private long calloutTick;
    private int calloutValue;
    /**
     * Written only by finish. They describe the previous game, not the one in progress.
     */
    private int lastScore;
    private int lastTickets;
    private final List<ScoreEntry> top = new ArrayList<>();

    public BowlingLaneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOWLING_LANE, pos, state);
    }

    public boolean active() { return active; }
    public int phase() { return phase; }
    /** Pins standing, one bit per pin (bit i = pin i, 1023 = a full rack). */
    public int rack() { return rack; }
    public int rollTicks() { return rollTicks; }
    public int callout() { return callout; }
    public long calloutTick() { return calloutTick; }
    public int calloutValue() { return calloutValue; }

    /** The game so far, rebuilt from the rolls. */
    public BowlingScore score() {
        BowlingScore score = new BowlingScore();
        // Rolls are replayed in order, so an empty array yields an empty game.
        for (int pins : rolls) score.roll(pins);
        return score;
    }

    public void start(String player, List<ScoreEntry> top, long now) {
        this.active = true;
        this.player = player;
        this.rolls = new int[0];
        this.rack = FULL_RACK;
        // Only callout is reset here. calloutTick and calloutValue keep their old values, but
        // callout 0 means none, so they are ignored.
        this.callout = 0;
        setPhase(0, now);
        setTop(top);
        sync();
    }

    public void roll(BowlingSim.Throw spec, long seed, int ticks, long now) {
        this.spec = spec;
        this.seed = seed;
        this.rollTicks = ticks;
        setPhase(1, now);
        sync();
    }

    public void result(int[] rolls, int standing, int call, int value, long now) {
        // Cloned so that later changes to the caller's array don't alter the saved and synced
        // game.
        this.rolls = rolls.clone();
        this.rack = standing;
        this.callout = call;
        this.calloutValue = value;
        this.calloutTick = now;
        setPhase(2, now);
        sync();
    }

    public void sweep(int rack, long now) {
        this.rack = rack;
        setPhase(3, now);
        sync();
    }

    public void ready(long now) {
        setPhase(0, now);
        sync();
    }

    public void finish(int score, int tickets, List<ScoreEntry> top, long now) {
        this.active = false;
        this.lastScore = score;
        this.lastTickets = tickets;
        setPhase(0, now);
        setTop(top);
        sync();
    }

    private void setPhase(int phase, long now) {
        this.phase = phase;
        this.phaseTick = now;
    }

    private void setTop(List<ScoreEntry> top) {
        this.top.clear();
        // Keeps at most the first five entries: 8 given leaves 5 stored, 3 given leaves all 3.
        // Clearing first stops a shorter list from leaving stale entries behind.
        for (int i = 0; i < Math.min(5, top.size()); i++) this.top.add(top.get(i));
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the change to clients. On the client the data is only marked changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        // Each missing key falls back to the state of a fresh, idle lane with a full rack.
        rolls = input.getIntArray("rolls").orElse(new int[0]);
        rack = input.getIntOr("rack", FULL_RACK);
        phase = input.getIntOr("phase", 0);
        phaseTick = input.getLongOr("phase_tick", 0L);
        // The throw is rebuilt from the four doubles in the same order saveAdditional writes them.
        spec = new BowlingSim.Throw(input.getDoubleOr("start_c", 0.0), input.getDoubleOr("aim", 0.0),
                input.getDoubleOr("speed", 0.0), input.getDoubleOr("spin", 0.0));
        seed = input.getLongOr("seed", 0L);
        rollTicks = input.getIntOr("roll_ticks", 40);
        callout = input.getIntOr("callout", 0);
        calloutTick = input.getLongOr("callout_tick", 0L);
        calloutValue = input.getIntOr("callout_value", 0);
        lastScore = input.getIntOr("last", 0);
        lastTickets = input.getIntOr("last_tickets", 0);
        // setTop applies the five-entry cap to loaded data as well.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putIntArray("rolls", rolls);
        output.putInt("rack", rack);
        output.putInt("phase", phase);
        output.putLong("phase_tick", phaseTick);
        output.putDouble("start_c", spec.startC());
        output.putDouble("aim", spec.aimRad());
        output.putDouble("speed", spec.speed());
        output.putDouble("spin", spec.spin());
        output.putLong("seed", seed);
        output.putInt("roll_ticks", rollTicks);
        output.putInt("callout", callout);
        output.putLong("callout_tick", calloutTick);
        output.putInt("callout_value", calloutValue);
        output.putInt("last", lastScore);
        output.putInt("last_tickets", lastTickets);
        // A copy of top is stored, so the live list isn't handed to the output.
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the same fields as saveAdditional, and clients read them back
        // through loadAdditional.
        return saveCustomOnly(registries);
    }
}
