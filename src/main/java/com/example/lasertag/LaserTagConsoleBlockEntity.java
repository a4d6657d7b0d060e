/*
 * Holds one console's match settings: the ffa flag, lives, match length in seconds and radius,
 * each starting at its ArcadeEconomy default. Both set and loadAdditional go through apply, so
 * values from code and from saved data are clamped the same way. saveAdditional writes the same
 * four keys that loadAdditional reads.
 */
package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public class LaserTagConsoleBlockEntity extends CompatBlockEntity {

    private boolean ffa;
    private int lives = ArcadeEconomy.LASERTAG_LIVES;
    private int seconds = ArcadeEconomy.LASERTAG_MATCH_SECONDS;
    private int radius = ArcadeEconomy.LASERTAG_RADIUS;

    public LaserTagConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModLaserTag.CONSOLE_BE, pos, state);
    }

    public boolean ffa() { return ffa; }
    public int lives() { return lives; }
    public int seconds() { return seconds; }
    public int radius() { return radius; }

    /** Stores new settings, clamped to their allowed ranges, and marks the block entity changed. */
    public void set(boolean ffa, int lives, int seconds, int radius) {
        apply(ffa, lives, seconds, radius);
        setChanged();
    }

    /**
     * This is kept apart from set so that loading can restore values without calling setChanged.
     */
    private void apply(boolean ffa, int lives, int seconds, int radius) {
        this.ffa = ffa;
        // Mth.clamp returns the minimum for values below the range and the maximum for values
        // above it. For example, if the range were 1..10, a value of 0 would become 1 and 15 would
        // become 10.
        this.lives = Mth.clamp(lives, ArcadeEconomy.LASERTAG_MIN_LIVES, ArcadeEconomy.LASERTAG_MAX_LIVES);
        this.seconds = Mth.clamp(seconds, ArcadeEconomy.LASERTAG_MIN_SECONDS, ArcadeEconomy.LASERTAG_MAX_SECONDS);
        this.radius = Mth.clamp(radius, ArcadeEconomy.LASERTAG_MIN_RADIUS, ArcadeEconomy.LASERTAG_MAX_RADIUS);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key falls back to its default. A stored value outside the current range is
        // clamped again on load.
        apply(input.getBooleanOr("ffa", false), input.getIntOr("lives", ArcadeEconomy.LASERTAG_LIVES),
                input.getIntOr("seconds", ArcadeEconomy.LASERTAG_MATCH_SECONDS),
                input.getIntOr("radius", ArcadeEconomy.LASERTAG_RADIUS));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // These key names must stay the same as the ones read in loadAdditional, or saved settings
        // fall back to their defaults.
        output.putBoolean("ffa", ffa);
        output.putInt("lives", lives);
        output.putInt("seconds", seconds);
        output.putInt("radius", radius);
    }
}
