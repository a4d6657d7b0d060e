// Stand-in for Minecraft's LootPool (host, not rebuilt): a number of rolls over weighted entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;
    private final NumberProvider rolls;

    LootPool(List<LootPoolEntryContainer> entries, NumberProvider rolls) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.rolls = rolls;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    /** Each roll picks one entry by weight; an entry with no item adds nothing. */
    public void addRandomItems(Consumer<ItemStack> out, RandomSource random) {
        int total = 0;
        for (LootPoolEntryContainer e : entries) {
            total += e.getWeight();
        }
        // Unlike Minecraft, no bonus rolls from luck, entry quality, conditions or item functions
        // apply; only the rolls count and the entry weights decide what comes out.
        int n = rolls.getInt(random);
        for (int i = 0; i < n && total > 0; i++) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer e : entries) {
                pick -= e.getWeight();
                if (pick < 0) {
                    ItemStack stack = e.createItemStack();
                    if (!stack.isEmpty()) out.accept(stack);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1.0F);

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(entries, rolls);
        }
    }
}
