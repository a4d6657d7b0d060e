package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.RaceSim;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.Base64;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Pig Rush cabinet's lap record per track: the holder's name, the time in centiseconds, and
 * the holder's inputs, replayed as the ghost racer.
 */
public class RaceCabinetBlockEntity extends CompatBlockEntity {
    /**
     * All three arrays are indexed by track and sized from RaceSim.TRACKS.
     */
    private final String[] names = new String[RaceSim.TRACKS.length];
    private final int[] times = new int[RaceSim.TRACKS.length];
    private final byte[][] ghosts = new byte[RaceSim.TRACKS.length][];

    public RaceCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RACE_CABINET, pos, state);
        // Every track starts with "" and an empty ghost, so the getters never return null before a
        // load.
        for (int t = 0; t < names.length; t++) {
            names[t] = "";
            ghosts[t] = new byte[0];
        }
    }

    private boolean valid(int track) {
        return track >= 0 && track < names.length;
    }

    /** The record holder's name, or "" when the track has no record. */
    public String recordName(int track) {
        return valid(track) ? names[track] : "";
    }

    /** The record in centiseconds, or 0 when the track has no record. */
    public int recordCs(int track) {
        return valid(track) ? times[track] : 0;
    }

    /** The record holder's inputs, one steer byte per tick; empty when the track has no record. */
    public byte[] ghost(int track) {
        // A clone, so callers cannot alter the stored ghost.
        return valid(track) ? ghosts[track].clone() : new byte[0];
    }

    public void setRecord(int track, String name, int cs, byte[] inputs) {
        // An out-of-range track is ignored without error.
        if (!valid(track)) return;
        names[track] = name;
        times[track] = cs;
        // The record keeps its own copy of the inputs.
        ghosts[track] = inputs.clone();
        // The record is only marked for saving. This entity sends no client update.
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int t = 0; t < names.length; t++) {
            // Keys carry the track index, such as "name0", "cs0" and "ghost0", so each record
            // stays tied to its index.
            names[t] = input.getStringOr("name" + t, "");
            times[t] = input.getIntOr("cs" + t, 0);
            // The ghost is kept as Base64 text; an unreadable one loads as no ghost.
            byte[] ghost;
            try {
                ghost = Base64.getDecoder().decode(input.getStringOr("ghost" + t, ""));
            } catch (IllegalArgumentException e) {
                ghost = new byte[0];
            }
            ghosts[t] = ghost;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int t = 0; t < names.length; t++) {
            output.putString("name" + t, names[t]);
            output.putInt("cs" + t, times[t]);
            output.putString("ghost" + t, Base64.getEncoder().encodeToString(ghosts[t]));
        }
    }
}
