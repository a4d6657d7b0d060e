// Stand-in for Minecraft's Villager (host, not rebuilt): a villager with its unhappy counter (no trading AI).
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Extends AgeableMob directly, so it is not an AbstractVillager or a Merchant as Minecraft's
 * Villager is.
 */
public class Villager extends AgeableMob {
    private int unhappyCounter;
    private VillagerProfession profession = VillagerProfession.NONE;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public int getUnhappyCounter() {
        return unhappyCounter;
    }

    public void setUnhappyCounter(int ticks) {
        this.unhappyCounter = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (unhappyCounter > 0) {
            unhappyCounter--;
        }
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.VILLAGER.create(level);
    }
}
