package com.example.arcade;

/** Dance Dash chart helpers shared by both sides. */
public final class DanceChart {
    private DanceChart() {}

    /** Note-block pitch of a chart note 0..24 (12 = 1.0, one octave either way). */
    public static float pitch(int note) {
        int n = Math.max(0, Math.min(24, note));
        // Note 0 gives 0.5, 12 gives 1.0 and 24 gives 2.0; each step is a semitone.
        return (float) Math.pow(2.0, (n - 12) / 12.0);
    }
}
