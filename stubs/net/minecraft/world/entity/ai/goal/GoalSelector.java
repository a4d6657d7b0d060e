// Stand-in for Minecraft's GoalSelector (host, not rebuilt): a mob's goals by priority; each tick the usable ones run.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    /**
     * Starts every usable goal; Minecraft also keeps a lower-priority goal from starting while
     * another goal holds the same flag.
     */
    public void tick() {
        for (Entry e : goals) {
            if (e.running) {
                if (e.goal.canContinueToUse()) {
                    e.goal.tick();
                } else {
                    e.running = false;
                    e.goal.stop();
                }
            } else if (e.goal.canUse()) {
                e.running = true;
                e.goal.start();
                e.goal.tick();
            }
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
