package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

/**
 * Ten-pin scoring over the knocked-pin counts of each ball: ten frames, a strike scores ten plus the
 * next two balls, a spare ten plus the next ball, and the tenth frame gives the bonus balls after a
 * strike or spare. A perfect game is 300.
 */
public final class BowlingScore {
    private final List<Integer> rolls = new ArrayList<>();

    /** Where the game stands after the balls so far. */
    private record Walk(boolean[] fresh, int frame, int ball, boolean nextFresh, boolean over) {}

    private Walk walk() {
        boolean[] fresh = new boolean[rolls.size()];
        int frame = 0, ball = 0;
        boolean next = true, over = false;
        for (int i = 0; i < rolls.size(); i++) {
            int r = rolls.get(i);
            fresh[i] = next;
            int prev = i > 0 ? rolls.get(i - 1) : 0;
            if (frame < 9) {
                // A first ball under ten leaves the frame open. A strike, or any second ball,
                // closes it.
                if (ball == 0 && r < 10) { ball = 1; next = false; }
                else { frame++; ball = 0; next = true; }
            } else {
                // Tenth frame: a strike or a spare resets the rack and earns a third ball; an open
                // frame ends after two.
                boolean cleared = next ? r == 10 : r + prev == 10;
                ball++;
                // Index of the tenth frame's first ball.
                int first = i - ball + 1;
                // A third ball always ends the game. A second ball ends it only after an open
                // frame: 7 then 2 ends it, while 7 then 3 earns a third ball.
                over = ball == 3 || ball == 2 && rolls.get(first) < 10 && rolls.get(first) + r < 10;
                next = cleared;
            }
        }
        return new Walk(fresh, frame, ball, next, over);
    }

    /** Records one ball; the count is clamped to the pins that were standing. */
    public void roll(int pins) {
        Walk w = walk();
        // Balls after the tenth frame ends are ignored.
        if (w.over()) return;
        // After a strike or spare the rack is full again. Otherwise only the pins left stand: a 4
        // leaves 6.
        int standing = w.nextFresh() ? 10 : 10 - rolls.get(rolls.size() - 1);
        rolls.add(Math.max(0, Math.min(standing, pins)));
    }

    public int[] rolls() {
        int[] out = new int[rolls.size()];
        for (int i = 0; i < out.length; i++) out[i] = rolls.get(i);
        return out;
    }

    public int rollCount() { return rolls.size(); }

    /** {frame 0..9 (10 once over), ball 0..2} of the next ball. */
    public int[] position() {
        Walk w = walk();
        // Once over, the position reads {10, 0} rather than where the walk stopped.
        return w.over() ? new int[]{10, 0} : new int[]{w.frame(), w.ball()};
    }

    /** Whether the next ball faces a full rack of ten. */
    public boolean freshRackNext() { return walk().nextFresh(); }

    /** True once the tenth frame is complete. */
    public boolean over() { return walk().over(); }

    /** Strikes thrown: every ten on a fresh rack. */
    public int strikes() {
        boolean[] fresh = walk().fresh();
        int n = 0;
        for (int i = 0; i < fresh.length; i++) if (fresh[i] && rolls.get(i) == 10) n++;
        return n;
    }

    /** Strikes in a row ending with the last ball; 0 if the last ball was no strike. */
    public int currentStrikeRun() {
        boolean[] fresh = walk().fresh();
        int n = 0;
        for (int i = fresh.length - 1; i >= 0 && fresh[i] && rolls.get(i) == 10; i--) n++;
        return n;
    }

    /** Score of the frames so far, each counting the bonus balls already thrown. */
    public int runningTotal() {
        int total = 0;
        int i = 0;
        for (int frame = 0; frame < 10 && i < rolls.size(); frame++) {
            if (frame == 9) {
                // The tenth frame counts its own balls with no further bonus. Its bonus balls are
                // part of the frame.
                for (int k = i; k < rolls.size(); k++) total += rolls.get(k);
                break;
            }
            int a = rolls.get(i);
            if (a == 10) {
                // Balls not yet thrown count 0, so a pending strike scores only what has followed
                // it so far.
                total += 10 + at(i + 1) + at(i + 2);
                i += 1;
            } else {
                int b = at(i + 1);
                total += a + b;
                if (a + b == 10) total += at(i + 2);
                i += 2;
            }
        }
        return total;
    }

    /** The game's score (the running total; final once over). */
    public int total() { return runningTotal(); }

    private int at(int i) { return i < rolls.size() ? rolls.get(i) : 0; }
}
