package com.example.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Pure rules and target planning for the shooting gallery, with no game dependencies: what spawns, in which row,
 * how fast and in which direction it travels, and how many points a hit is worth. Positions along the rail are
 * measured on the gallery-local {@code 0..WIDTH} axis.
 */
public final class GalleryRules {

	public static final int ROWS = 3;
	public static final int DUCK = 0;
	public static final int BULLSEYE = 1;
	public static final int GOLDEN = 2;
	public static final int DECOY = 3;

	/** Row heights, from the lowest row to the highest. */
	public static final double[] ROW_Y = {0.80, 1.20, 1.60};

	/** Length of the rail along the gallery-local X axis. */
	public static final double WIDTH = 3.0;
	/** How far past each end of the rail a target starts and stops. */
	public static final double RUN_IN = 0.15;

	/** Rail depth from the front of the cabinet. */
	public static final double RAIL_D = 2.60;

	/**
	 * Limits the plan length; hitAt is sized to match it.
	 */
	public static final int MAX_TARGETS = 96;

	/** One target: its row, kind, spawn tick and ticks to cross the rail. The middle row runs right to left. */
	public record Target(int row, int kind, int spawn, int travel) {
		public boolean leftToRight() {
			// Rows 0 and 2 run left to right; row 1 runs the other way.
			return row != 1;
		}
	}

	private GalleryRules() {
	}

	/**
	 * Generates the round's targets from the session seed. As the round goes on, targets spawn more often, cross
	 * faster and are more often decoys. Two targets in a row never share a row.
	 */
	public static List<Target> plan(long seed) {
		Random r = new Random(seed);
		List<Target> out = new ArrayList<>();
		// No new spawns after tick 590, close to the 600-tick round end.
		int last = 590;
		int prevRow = -1;
		int gap = 0;
		// Spawns begin at tick 40, when the countdown ends. The step is at least 5 ticks, and the
		// first step is 5 because gap starts at 0.
		for (int t = 40; t < last && out.size() < MAX_TARGETS; t += Math.max(5, gap)) {
			// p climbs to 1 by the end of the round; everything below moves with it.
			double p = t / 600.0;
			int row = r.nextInt(ROWS);
			// Moves to one of the two other rows at random, so two targets in a row never share a
			// row.
			if (row == prevRow) row = (row + 1 + r.nextInt(ROWS - 1)) % ROWS;
			prevRow = row;

			double roll = r.nextDouble();
			double decoy = 0.10 + 0.10 * p;
			// Cumulative bands: golden 6%, then decoy 10-20% growing with p, then bullseye 22%,
			// and ducks take the rest.
			int kind = roll < 0.06 ? GOLDEN : roll < 0.06 + decoy ? DECOY : roll < 0.28 + decoy ? BULLSEYE : DUCK;

			// 72 -> 42 ticks across the rail over the round; bullseyes and golden targets are faster.
			int travel = (int) Math.round(72.0 - 30.0 * p);
			// Compound assignment truncates: at travel 72 a bullseye gets 57 and a golden target
			// 43.
			if (kind == BULLSEYE) travel *= 0.8;
			else if (kind == GOLDEN) travel *= 0.6;
			// Travel is never below 18 ticks.
			out.add(new Target(row, kind, t, Math.max(18, travel)));

			// Gap to the next spawn shrinks from about 15 to 8 ticks, with a little jitter so spawns
			// don't fall in lockstep.
			gap = (int) Math.round(15.0 - 7.0 * p) + r.nextInt(5);
		}
		return out;
	}

	/** Position of the target at {@code tick} since session start, on the gallery-local 0..WIDTH axis; NaN
	 *  outside its travel window. */
	public static double across(Target target, double tick) {
		// p is the fraction of the travel window used up; the target exists only for p from 0 to
		// 1.
		double p = (tick - target.spawn()) / target.travel();
		if (p < 0 || p > 1) return Double.NaN;
		double span = WIDTH + RUN_IN * 2;
		// The target moves from -0.15 to 3.15, covering 3.3 in total; right-to-left targets use
		// the mirrored position.
		double a = -RUN_IN + span * p;
		return target.leftToRight() ? a : WIDTH - a;
	}

	/** Score for a target, negative for a decoy (floored at zero by the caller). */
	public static int points(int kind) {
		return switch (kind) {
			case DECOY -> -25;
			case GOLDEN -> 50;
			case BULLSEYE -> 25;
			default -> 10;
		};
	}
}
