// Stand-in for Minecraft's AdvancementProgress (host, not rebuilt): which criteria of one advancement a player completed.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** Returns true if the criterion exists and was not yet completed. */
    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && completed.add(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return completed;
    }

    public boolean isDone() {
        // With no requirement groups this stub reports done, while the real progress reports not
        // done.
        for (List<String> group : advancement.requirements()) {
            boolean any = false;
            for (String c : group) any |= completed.contains(c);
            if (!any) return false;
        }
        return true;
    }
}
