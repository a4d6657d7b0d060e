package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public class LaserTagConsoleBlockEntity extends CompatBlockEntity {

    private boolean ffa;
    private int lives = 5;
    private int seconds = 180;
    private int radius = 40;

    public LaserTagConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModLaserTag.CONSOLE_BE, pos, state);
    }

    public boolean ffa() { return ffa; }
    public int lives() { return lives; }
    public int seconds() { return seconds; }
    public int radius() { return radius; }

    /** Stores new settings, clamped to their allowed ranges, and marks the block entity changed. */
    public void set(boolean ffa, int lives, int seconds, int radius) {
        // apply() on its own does not mark the block entity changed; set() does, so the new values
        // get saved.
        apply(ffa, lives, seconds, radius);
        setChanged();
    }

    private void apply(boolean ffa, int lives, int seconds, int radius) {
        this.ffa = ffa;
        // Clamped ranges: lives 1..10, seconds 60..600, radius 16..64; for example a saved radius
        // of 100 loads back as 64.
        this.lives = Mth.clamp(lives, 1, 10);
        this.seconds = Mth.clamp(seconds, 60, 600);
        this.radius = Mth.clamp(radius, 16, 64);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Loading goes through the same clamp as set(), so bad or missing saved values still end
        // up within range, and missing keys take the field defaults.
        apply(input.getBooleanOr("ffa", false), input.getIntOr("lives", 5),
                input.getIntOr("seconds", 180), input.getIntOr("radius", 40));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("ffa", ffa);
        output.putInt("lives", lives);
        output.putInt("seconds", seconds);
        output.putInt("radius", radius);
    }
}
