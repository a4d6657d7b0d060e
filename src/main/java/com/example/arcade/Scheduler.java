package com.example.arcade;

import com.example.platform.ServerTickEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * A shared server-tick task queue. The first commit names only {@link #register()}; no task is
 * scheduled on it yet (each game manager keeps its own private queue).
 */
public final class Scheduler {
	private record Task(long due, Runnable action) {}

	private static final List<Task> TASKS = new ArrayList<>();
	/** Counts END_SERVER_TICK calls; due times are in these ticks. */
	private static long ticks;

	private Scheduler() {}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Scheduler::tick);
	}

	/** Runs {@code action} on the server thread after {@code delayTicks} server ticks. */
	public static void schedule(int delayTicks, Runnable action) {
		TASKS.add(new Task(ticks + Math.max(0, delayTicks), action));
	}

	private static void tick(MinecraftServer server) {
		ticks++;
		if (TASKS.isEmpty()) return;
		// Due tasks are collected first, so a task that schedules another does not change the
		// list while it is being scanned.
		List<Task> due = new ArrayList<>();
		Iterator<Task> it = TASKS.iterator();
		while (it.hasNext()) {
			Task t = it.next();
			if (t.due() <= ticks) { due.add(t); it.remove(); }
		}
		for (Task t : due) t.action().run();
	}
}
