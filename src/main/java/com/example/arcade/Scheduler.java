package com.example.arcade;

/**
 * The server-side scheduler that MiniGamesArcade starts. The first commit names only
 * {@link #register()} and schedules no task on it (each game manager keeps its own queue), so
 * there is nothing for it to run.
 */
public final class Scheduler {
	private Scheduler() {}

	/**
	 * Runs nothing, so calling it any number of times has no effect.
	 */
	public static void register() {
	}
}
