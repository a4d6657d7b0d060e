/*
 * Runs small timed effects for prize items from one server tick callback: delayed tasks, mobs made
 * to stare at a player, mobs spun in place, tame wolves fetching a dropped item, and per-player
 * effects for two worn head items. Callers queue work through later, stare, twirl and fetch, which
 * append to static lists, and tick drains or advances every list once per call. Deadlines are game
 * times read from the level the work belongs to, so each level counts its own ticks. Nothing
 * advances until register has hooked tick into the server tick event.
 */
package com.example.prize;

import com.example.platform.ServerTickEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PrizeTicks {
    /**
     * at is an absolute game time; the task runs on the first tick pass where its level's time has
     * reached it.
     */
    private record Task(ServerLevel level, long at, Runnable run) {}
    /**
     * Stare and Twirl entries stay active while game time is at most until, and are pruned on the
     * pass after that.
     */
    private record Stare(Mob mob, Player at, long until) {}
    private record Twirl(LivingEntity mob, long until) {}

    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Stare> STARES = new ArrayList<>();
    private static final List<Twirl> TWIRLS = new ArrayList<>();

    /** Fetch state: stage 0 runs to the ball, stage 1 carries it back to the owner. */
    private static final class Fetch {
        final net.minecraft.world.entity.animal.Wolf wolf;
        final ItemEntity ball;
        final ServerPlayer owner;
        final long until;
        int stage;
        /**
         * Stays EMPTY through stage 0 and holds a copy of the ball's stack from pickup until
         * delivery, so every abort path can tell whether something must be dropped.
         */
        ItemStack carried = ItemStack.EMPTY;
        Fetch(net.minecraft.world.entity.animal.Wolf wolf, ItemEntity ball, ServerPlayer owner, long until) {
            this.wolf = wolf; this.ball = ball; this.owner = owner; this.until = until;
        }
    }
    private static final List<Fetch> FETCHES = new ArrayList<>();

    private PrizeTicks() {}

    public static void register() {
        // tick is private and only reachable through this listener, so without a register call
        // queued tasks never run and stares, twirls and fetches never advance.
        ServerTickEvents.END_SERVER_TICK.register(PrizeTicks::tick);
    }

    /** runs after the given delay. each level tracks itself by game time. */
    public static void later(ServerLevel level, int delay, Runnable run) {
        // Example: at game time 1000 with delay 6, at is 1006 and the task runs on the first pass
        // where the level reads 1006 or more; a delay of 0 or less is due on the next pass.
        TASKS.add(new Task(level, level.getGameTime() + delay, run));
    }

    /** makes the mob eye the player. */
    public static void stare(Mob mob, Player at, int ticks) {
        // The identity check keeps at most one stare per mob, so a second call replaces both the
        // target and the deadline.
        STARES.removeIf(s -> s.mob == mob);
        STARES.add(new Stare(mob, at, mob.level().getGameTime() + ticks));
    }

    /** mob spins in place for the given ticks. */
    public static void twirl(LivingEntity mob, int ticks) {
        // Same one-entry-per-mob rule as stare: a newer call replaces the older spin and its
        // deadline.
        TWIRLS.removeIf(t -> t.mob == mob);
        TWIRLS.add(new Twirl(mob, mob.level().getGameTime() + ticks));
    }

    /** starts a fetch cycle: closest wolf trots to the ball, picks it up,
     * brings it back to the owner where it drops at their feet. */
    public static void fetch(ServerLevel level, ItemEntity ball, ServerPlayer owner) {
        net.minecraft.world.entity.animal.Wolf best = null;
        // Starting bestD at 24 squared limits candidates to a 24-block sphere even though the
        // inflated box reaches further into its corners; the strict comparison also rules out a
        // wolf at exactly 24 blocks.
        double bestD = 24 * 24;
        for (net.minecraft.world.entity.animal.Wolf w : level.getEntitiesOfClass(net.minecraft.world.entity.animal.Wolf.class, ball.getBoundingBox().inflate(24))) {
            // If no living, standing, tame wolf owned by this player qualifies, the call does
            // nothing and the ball stays where it is.
            if (w.isTame() && w.isOwnedBy(owner) && !w.isOrderedToSit() && w.isAlive()) {
                double d = w.distanceToSqr(ball);
                if (d < bestD) { bestD = d; best = w; }
            }
        }
        if (best != null) {
            final net.minecraft.world.entity.animal.Wolf w = best;
            // A wolf holds only one errand; starting a new fetch drops the old one and
            // spawns what it carried where the wolf stands.
            FETCHES.removeIf(f -> {
                if (f.wolf != w) return false;
                if (!f.carried.isEmpty()) w.spawnAtLocation(f.carried);
                return true;
            });
            // The errand gets 600 game ticks before tickFetches aborts it.
            FETCHES.add(new Fetch(w, ball, owner, level.getGameTime() + 600));
        }
    }

    private static void tick(MinecraftServer server) {
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any of them runs, so a task that calls
            // later can add to TASKS without disturbing this iteration; such a task waits at least
            // until the next pass.
            List<Task> due = new ArrayList<>();
            for (var it = TASKS.iterator(); it.hasNext();) {
                Task t = it.next();
                if (t.level.getGameTime() >= t.at) { due.add(t); it.remove(); }
            }
            due.forEach(t -> t.run.run());
        }

        // Pruning before applying means a mob whose target died or whose time ran out stops being
        // steered on this same pass.
        STARES.removeIf(s -> !s.mob.isAlive() || !s.at.isAlive() || s.mob.level().getGameTime() > s.until);
        for (Stare s : STARES) s.mob.getLookControl().setLookAt(s.at);

        TWIRLS.removeIf(t -> !t.mob.isAlive() || t.mob.level().getGameTime() > t.until);
        for (Twirl t : TWIRLS) {
            // Adding 30 degrees per tick turns a full circle every 12 ticks; body and head get the
            // same yaw so the whole mob rotates together.
            float yaw = t.mob.getYRot() + 30f;
            t.mob.setYRot(yaw);
            t.mob.setYBodyRot(yaw);
            t.mob.setYHeadRot(yaw);
        }

        tickFetches();

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ItemStack head = p.getItemBySlot(EquipmentSlot.HEAD);
            if (head.is(ModPrizes.PROPELLER_BEANIE)) beanie(p);
            // villagers near a glasses-wearer get checked once a second
            if (head.is(ModPrizes.GROUCHO_GLASSES) && p.tickCount % 20 == 0) groucho(p);
        }
    }

    /** propeller beanie: slow falling while dropping, unless sneaking. */
    private static void beanie(ServerPlayer p) {
        // Counts as falling only when off the ground, not gliding, swimming or flying, and moving
        // down at 0.25 blocks per tick or faster.
        boolean airborne = !p.onGround() && !p.isFallFlying() && !p.isInWater()
                && !p.getAbilities().flying && p.getDeltaMovement().y <= -0.25;
        if (!airborne || p.isShiftKeyDown()) return;
        // A 5-tick ambient Slow Falling with no particles or icon, reapplied on each qualifying
        // tick, so it lapses within 5 ticks of landing or sneaking.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 5, 0, true, false, false));
        if (p.tickCount % 6 == 0) {
            // A null player sends the sound to everyone nearby, the wearer included; the tickCount
            // check spaces it 6 ticks apart.
            p.level().playSound(null, p.getX(), p.getY() + 2, p.getZ(),
                    SoundEvents.BAT_TAKEOFF, SoundSource.PLAYERS, 0.15f, 1.9f);
        }
    }

    /** groucho: villagers who can see you are offended and broadcast it. */
    private static void groucho(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        for (Villager v : level.getEntitiesOfClass(Villager.class, p.getBoundingBox().inflate(6))) {
            // A nonzero unhappy counter marks a villager that is already offended, so setting it
            // to 40 below also keeps that villager out of the roll until the counter is back at 0.
            if (v.getUnhappyCounter() != 0 || v.isSleeping() || !v.hasLineOfSight(p)) continue;
            // Each eligible villager rolls 35% per check, and checks come about once a second.
            if (level.getRandom().nextFloat() < 0.35f) {
                v.getLookControl().setLookAt(p);
                v.setUnhappyCounter(40);
                level.playSound(null, v.getX(), v.getY(), v.getZ(),
                        SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.6f, 1.0f);
            }
        }
    }

    private static void tickFetches() {
        for (var it = FETCHES.iterator(); it.hasNext();) {
            Fetch f = it.next();
            ServerLevel level = (ServerLevel) f.wolf.level();
            boolean timeUp = level.getGameTime() > f.until;
            // Any of these ends the errand: the wolf died or was ordered to sit, the 600-tick
            // deadline passed, or the owner died or is in another level.
            if (!f.wolf.isAlive() || f.wolf.isOrderedToSit() || timeUp || !f.owner.isAlive() || f.owner.level() != level) {
                // errand aborted: drop whatever the wolf was carrying
                if (!f.carried.isEmpty()) f.wolf.spawnAtLocation(f.carried);
                it.remove();
                continue;
            }
            if (f.stage == 0) {
                if (!f.ball.isAlive()) { it.remove(); continue; } // ball is gone
                // moveTo is reissued every tick so the path keeps up with a ball that is still
                // rolling or being pushed.
                f.wolf.getNavigation().moveTo(f.ball, 1.4);
                // A squared distance under 1.6 means within about 1.26 blocks of the ball.
                if (f.wolf.distanceToSqr(f.ball) < 1.6) {
                    // The stack is copied before the entity is discarded so the carried item does
                    // not depend on the removed entity.
                    f.carried = f.ball.getItem().copy();
                    f.ball.discard();
                    f.stage = 1;
                    level.playSound(null, f.wolf.getX(), f.wolf.getY(), f.wolf.getZ(),
                            SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.5f, 1.2f);
                }
            } else {
                f.wolf.getNavigation().moveTo(f.owner, 1.4);
                // A squared distance under 5, about 2.24 blocks from the owner, counts as arrived.
                if (f.wolf.distanceToSqr(f.owner) < 5) {
                    ItemEntity drop = new ItemEntity(level, f.owner.getX(), f.owner.getY() + 0.3, f.owner.getZ(), f.carried);
                    // With no pickup delay and the owner set as target, only the owner can collect
                    // the drop, and can do so at once.
                    drop.setPickUpDelay(0);
                    drop.setTarget(f.owner.getUUID());
                    level.addFreshEntity(drop);
                    level.playSound(null, f.wolf.getX(), f.wolf.getY(), f.wolf.getZ(),
                            SoundEvents.WOLF_SHAKE, SoundSource.NEUTRAL, 0.6f, 1.2f);
                    // Stopping navigation keeps the wolf from still walking toward the owner once
                    // the errand is removed.
                    f.wolf.getNavigation().stop();
                    it.remove();
                }
            }
        }
    }
}
