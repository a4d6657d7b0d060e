package com.example.arcade;

import com.example.ModItems;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.platform.AttackBlockCallback;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerTickEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the silverfish smash machine: a whack-a-mole round of 600 ticks
 * per player. Sessions live only in memory in {@link #SESSIONS}.
 */
public final class WhackManager {

    /** One player's round on a machine. */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final long start;
        final long end;
        final Random random = new Random();

        int score;
        int combo;
        int bestCombo;
        int smashed;
        int golden;
        int decoys;
        int whiffs;
        long nextSwing;
        long nextSpawn;
        /** The hole used last, so the next pop-up avoids it. */
        int lastHole = -1;
        /** Whether hole data changed since the last sync to the machine. */
        boolean dirty;

        // Per-hole state, synced to the machine for animation.
        /** 0 = empty, 1 = normal, 2 = golden, 3 = decoy. */
        final int[] kind = new int[WhackMachineBlockEntity.HOLES];
        final long[] up = new long[WhackMachineBlockEntity.HOLES];
        final long[] down = new long[WhackMachineBlockEntity.HOLES];
        final long[] hit = new long[WhackMachineBlockEntity.HOLES];
        final int[] pts = new int[WhackMachineBlockEntity.HOLES];
        final boolean[] escaped = new boolean[WhackMachineBlockEntity.HOLES];

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long start) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.start = start;
            this.end = start + 600L;
            // The first mole pops up one second after the round starts, which leaves room for the
            // countdown.
            this.nextSpawn = start + 20;
            // A hit tick of -1 means "not hit". Code everywhere tests hit < 0, so a fresh session
            // must start with every hole unhit and not at tick 0.
            Arrays.fill(hit, -1);
        }

        /** 0 at the start, 1 at the end of the round. */
        double progress(long now) {
            // Progress is elapsed ticks over the 600-tick round, clamped so that calls before the
            // start or after the end still stay in 0 to 1. For example, 150 ticks in gives 0.25.
            return Math.max(0.0, Math.min(1.0, (now - start) / 600.0));
        }

        /** Combo multiplier that climbs +1 per five hits, up to 4. */
        int multiplier() {
            // Combo 0 to 4 gives x1, 5 to 9 gives x2, 10 to 14 gives x3, and 15 or more stays at
            // x4.
            return Math.min(4, 1 + combo / 5);
        }
    }

    /**
     * The due tick is counted in serverTicks, not in level game time, so tasks fire even when a
     * level's clock is frozen or differs.
     */
    private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Which player owns each machine, so nobody fights over one machine. */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * This counter advances only in tick(). Scheduled delays are relative to it.
     */
    private static long serverTicks;

    private WhackManager() {
    }

    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        // The machine key joins the dimension and the packed position, so equal coordinates in two
        // dimensions never collide.
        return dim + "@" + pos.asLong();
    }

    /** Wires the server tick loop, disconnect cleanup, and the mallet swing. */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WhackManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                // A disconnect closes the board without paying out. The coins are not refunded
                // here.
                finish(server, null, s, false);
            }
        });
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> onAttack(player, level, pos));
    }

    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    private static boolean isMaster(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof WhackMachineBlock
                && state.getValue(WhackMachineBlock.PART) == WhackMachineBlock.Part.LEFT;
    }

    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof WhackMachineBlock
                ? state.getValue(WhackMachineBlock.FACING) : Direction.NORTH;
    }

    private static void machine(ServerLevel level, BlockPos pos, Consumer<WhackMachineBlockEntity> action) {
        // The isLoaded check keeps this from loading chunks. Board updates for unloaded machines
        // are silently dropped.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof WhackMachineBlockEntity be) {
            action.accept(be);
        }
    }

    private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Where the machine's board sounds play from. */
    private static Vec3 boardPos(ServerLevel level, BlockPos master) {
        return WhackMachineBlock.toWorld(master, facing(level, master), 1.0, 0.9, 0.5);
    }

    // ---------------------------------------------------------------------
    // Input: token insert, clicks and mallet swings
    // ---------------------------------------------------------------------

    /**
     * Handles an attack on a machine block: a swing during the player's own round,
     * otherwise the attack is swallowed on machines that are in use or recently finished.
     */
    public static InteractionResult onAttack(Player player, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof WhackMachineBlock) || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        BlockPos master = WhackMachineBlock.masterPos(state, pos);
        boolean mallet = player.getMainHandItem().is(ModItems.PADDED_MALLET);
        WhackMachineBlockEntity be = level.getBlockEntity(master) instanceof WhackMachineBlockEntity m ? m : null;

        if (level.isClientSide()) {
            // Claim the swing client-side so block breaking never starts;
            // the strike itself is handled on the server.
            if (mallet || (be != null && be.active())) {
                // Claiming every attack while a round is shown or a mallet is held stops the
                // client from starting to break the machine.
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }

        Session s = SESSIONS.get(sp.getUUID());
        // The position and the dimension must both match. A swing at another machine falls through
        // to the swallow logic below.
        if (s != null && s.pos.equals(master) && s.dimension.equals(level.dimension())) {
            swing(sp, s);
            return InteractionResult.SUCCESS;
        }

        // Not this player's round: still swallow the attack when the machine is
        // in use, still showing a round, recently finished, or hit with a mallet.
        boolean live = MACHINES.containsKey(key(level.dimension(), master));
        // Forty ticks after a round finishes, attacks are still swallowed, so late swings do not
        // start breaking the machine.
        boolean recent = be != null && (be.active() || level.getGameTime() - be.finishTick() < 40);
        if (!live && !recent && !mallet) {
            return InteractionResult.PASS;
        }
        // The insert hint shows only to a player with no round of their own, hitting an idle
        // machine with the mallet.
        if (mallet && !live && s == null) {
            sp.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.insert",
                    2, 30), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Smallest horizontal distance between the look ray and a hole, sampled where
     * the ray crosses a few heights just above the hole.
     */
    private static double rayDistance(Vec3 eye, Vec3 look, Vec3 hole) {
        double best = Double.MAX_VALUE;
        // A near-horizontal look never crosses the hole heights, so it reports no hit at all. This
        // also avoids dividing by a near-zero value.
        if (Math.abs(look.y) < 1.0e-4) {
            return best;
        }
        for (double dy : new double[] {0.0, 0.06, 0.12, 0.18}) {
            // t is the distance along the look vector to the plane at that height. Samples behind
            // the eye or more than 8 blocks away are ignored.
            double t = (hole.y + dy - eye.y) / look.y;
            if (t <= 0.0 || t > 8.0) {
                continue;
            }
            double px = eye.x + look.x * t;
            double pz = eye.z + look.z * t;
            best = Math.min(best, Math.hypot(px - hole.x, pz - hole.z));
        }
        return best;
    }

    /** One swing: strike the nearest hittable mole under the crosshair, or count a miss. */
    private static void swing(ServerPlayer player, Session s) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Swings after the round's end, during the swing cooldown, or out of reach are ignored
        // entirely. None of them counts as a miss.
        if (now >= s.end || now < s.nextSwing || !ArcadeNetworking.inReach(player, s.pos)) {
            return;
        }

        Direction f = facing(level, s.pos);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        // Closest hittable mole and closest hole near the crosshair; a mole is
        // hittable from one tick after it pops up until it goes down.
        int target = -1;
        int nearestHole = -1;
        // Both searches only accept holes within 0.19 blocks of the ray. The strictly-less
        // comparison keeps the first hole on a tie.
        double targetDist = 0.19;
        double nearestDist = 0.19;
        for (int i = 0; i < 8; i++) {
            double dist = rayDistance(eye, look, WhackMachineBlock.holeWorld(s.pos, f, i, 0));
            if (dist < nearestDist) {
                nearestDist = dist;
                nearestHole = i;
            }
            boolean hittable = s.kind[i] != 0
                    && s.hit[i] < 0
                    && now >= s.up[i] + 1
                    && now < s.down[i];
            if (hittable && dist < targetDist) {
                targetDist = dist;
                target = i;
            }
        }
        // The swing cooldown is set after a valid swing. A miss below stretches it from 3 to 6
        // ticks.
        s.nextSwing = now + 3L;
        if ((target >= 0 || nearestHole >= 0)
                && s.smashed == 0 && s.whiffs == 0 && s.decoys == 0 && s.score == 0) {
            // Only paid rounds feed the jackpot.
            if (!s.free) {
                ArcadeJackpotSavedData.get(level.getServer())
                        .add(4);
            }
            ArcadeProgress.onWhackSmashStarted(player, s.free);
        }

        if (target < 0) {
            // No hittable mole. Aiming at a hole is a miss that costs the combo;
            // aiming anywhere else does nothing.
            if (nearestHole >= 0) {
                s.whiffs++;
                s.combo = 0;
                s.nextSwing = now + 6L;
                Vec3 at = WhackMachineBlock.holeWorld(s.pos, f, nearestHole, 0.05);
                sound(level, at, SoundEvents.WOOL_HIT, 0.9f, 0.7f);
                sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.6f);
                s.dirty = true;
            }
            return;
        }

        Vec3 at = WhackMachineBlock.holeWorld(s.pos, f, target, 0.1);
        int kind = s.kind[target];
        int points;
        if (kind == 3) {
            // Hitting a decoy costs up to 15 points and the combo.
            points = -Math.min(s.score, 15);
            s.score += points;
            s.combo = 0;
            s.decoys++;
            sound(level, at, SoundEvents.ENDERMITE_HURT, 1.0f, 0.8f);
            sound(level, at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.9f, 0.5f);
            level.sendParticles(ParticleTypes.PORTAL, at.x, at.y, at.z, 14, 0.08, 0.08, 0.08, 0.4);
            player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.decoy", 15)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        } else {
            boolean golden = kind == 2;
            int mult = s.multiplier();
            // The multiplier is read before this hit raises the combo. At combo 4, this hit scores
            // 10x1 and the next one scores 10x2.
            points = (golden ? 30 : 10) * mult;
            s.score += points;
            s.combo++;
            s.bestCombo = Math.max(s.bestCombo, s.combo);
            s.smashed++;
            // The hurt pitch climbs 0.04 per combo step and tops out at 1.8 once the combo reaches
            // 20.
            float pitch = 1.0f + Math.min(0.8f, s.combo * 0.04f);
            sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 1.3f);
            sound(level, at, SoundEvents.SILVERFISH_HURT, 0.9f, pitch);
            level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 4, 0.06, 0.03, 0.06, 0.01);
            if (golden) {
                s.golden++;
                sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 1.5f);
                sound(level, at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.3f);
                level.sendParticles(ParticleTypes.WAX_ON, at.x, at.y + 0.1, at.z, 10, 0.12, 0.08, 0.12, 0.5);
            }
            // The chime fires only when this hit actually raised the multiplier. Combos of 5, 10
            // and 15 qualify, but 20 and beyond do not, since the multiplier caps at 4.
            if (s.combo > 0 && s.combo % 5 == 0 && s.multiplier() > mult) {
                sound(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 1.0f + 0.15f * s.multiplier());
                player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.combo",
                        s.multiplier()).withStyle(ChatFormatting.AQUA), true);
            }
        }
        s.pts[target] = points;
        s.hit[target] = now;
        // Setting down to now also takes the mole out of the spawn count and out of the escape
        // check in tick().
        s.down[target] = now; // the hit mole ducks away immediately
        s.dirty = true;
    }

    /** A player inserted a token into a machine. */
    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session current = SESSIONS.get(player.getUUID());
        // A player with a round already running keeps it. A second token into the same machine is
        // ignored without charge.
        if (current != null) {
            if (!current.pos.equals(pos)) {
                player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.finish_first")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        // The busy check runs before payment, so a player is never charged for a machine that is
        // in use.
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.busy")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Players with infinite materials play free.
        boolean free = player.hasInfiniteMaterials();
        // Payment is taken before the session exists. quit() refunds it only if nothing was
        // played.
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin.need",
                    2).withStyle(ChatFormatting.RED), true);
            return;
        }
        start(player, pos, free);
    }

    /** A player clicked a machine: starts a free round in creative, otherwise reports its state. */
    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.finish_first")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
        if (!busy) {
            // A display still showing an active round with no owner in MACHINES is closed, for
            // example after a server restart.
            machine(level, pos, be -> { // close out a stale round left on the display
                if (be.active()) {
                    be.finish(be.score(), -1, level.getGameTime(), be.top());
                }
            });
        }
        if (busy) {
            player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.busy")
                    .withStyle(ChatFormatting.RED), true);
        } else if (player.hasInfiniteMaterials()) {
            start(player, pos, true); // players with infinite materials play free
        } else {
            player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.insert",
                    2, 30), true);
        }
    }

    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.serverLevel();
        // The position is made immutable because it is kept for the whole round and used as a map
        // key.
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, level.getGameTime());
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());

        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "silverfish_smash");
        machine(level, pos, be -> be.start(player.getName().getString(), s.start, s.end, top));

        Vec3 board = boardPos(level, pos);
        sound(level, board, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f, 1.4f);
        for (int i = 0; i < 3; i++) { // three-two-one countdown
            float p = i == 2 ? 2.0f : 1.4f;
            // The countdown notes fire at 0, 7 and 14 ticks, and the last one is higher. They end
            // before the first spawn at 20.
            schedule(level, i * 7, l -> l.playSound(null, board.x, board.y, board.z,
                    SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8f, p));
        }
        player.displayClientMessage(Component.translatable("minigamesarcade.silverfish_smash.started",
                30).withStyle(ChatFormatting.GREEN), true);
    }

    // ---------------------------------------------------------------------
    // The round tick
    // ---------------------------------------------------------------------

    /** Linear interpolation from a to b, rounded. */
    private static int lerp(int a, int b, double t) {
        // With progress 0.5, lerp(2, 4, 0.5) gives 3 and lerp(24, 11, 0.5) gives 18.
        return (int) Math.round(a + (b - a) * t);
    }

    /**
     * Pops up one mole in a free hole other than the last one, if fewer moles are up
     * than the round's progress allows.
     */
    private static void spawn(ServerLevel level, Session s, long now) {
        double p = s.progress(now);
        // Count moles still up and collect the empty holes.
        int upNow = 0;
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            if (s.kind[i] == 0) {
                free.add(i);
            } else if (s.hit[i] < 0 && now < s.down[i]) {
                upNow++;
            }
        }
        // The cap on moles up at once rises from 2 at the start to 4 at the end.
        int maxUp = lerp(2, 4, p);
        if (upNow >= maxUp || free.isEmpty()) {
            s.nextSpawn = now + 2; // blocked: retry shortly
            return;
        }
        if (free.size() > 1) {
            // The cast to Integer removes the value lastHole, not the index. With only one free
            // hole, it may repeat.
            free.remove((Integer) s.lastHole);
        }
        int hole = free.get(s.random.nextInt(free.size()));

        double roll = s.random.nextDouble();
        double decoy = 0.12 + 0.06 * p; // 12% to 18% decoys
        // Eight percent of moles are golden, the next 12 to 18 percent are decoys, and the rest
        // are normal.
        int kind = roll < 0.08 ? 2
                : roll < 0.08 + decoy ? 3
                : 1;
        // Up time shrinks from 24 to 11 ticks over the round; decoys stay longer,
        // golden ones a bit shorter.
        int upTicks = lerp(24, 11, p);
        if (kind == 3) {
            upTicks += 6;
        } else if (kind == 2) {
            // Golden moles never stay up for less than 8 ticks.
            upTicks = Math.max(8, upTicks - 3);
        }
        s.kind[hole] = kind;
        s.up[hole] = now;
        // The extra 3 ticks include the one unhittable pop-up tick. At the start, a normal mole
        // stays down+up for 27 ticks.
        s.down[hole] = now + 3L + upTicks;
        s.hit[hole] = -1;
        s.pts[hole] = 0;
        s.escaped[hole] = false;
        s.lastHole = hole;
        s.dirty = true;

        int interval = lerp(16, 6, p);
        // The gap between spawns goes from 16 to 6 ticks, with -2 to +2 of jitter, and is never
        // under 3 ticks.
        s.nextSpawn = now + Math.max(3, interval + s.random.nextInt(5) - 2);

        // Audible cue for the kind that popped up.
        Vec3 at = WhackMachineBlock.holeWorld(s.pos, facing(level, s.pos), hole, 0.05);
        switch (kind) {
            case 2 -> {
                sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 0.7f, 1.9f);
                sound(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7f, 1.8f);
            }
            case 3 ->
                    sound(level, at, SoundEvents.ENDERMITE_AMBIENT, 0.7f, 1.2f);
            default -> sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 0.6f, 1.4f + s.random.nextFloat() * 0.4f);
        }
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected first and run afterwards, so a task that schedules another
            // does not modify TASKS while it is iterated.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // A task is dropped if its dimension is no longer loaded.
                ServerLevel level = server.getLevel(t.dimension);
                if (level != null) {
                    t.action.accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }

        // Iterate a copy, since finishing a round removes it from the map.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // A player who went offline, or a machine that was broken, ends the round without a
            // payout.
            if (player == null || level == null || !isMaster(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            boolean away = !player.level().dimension().equals(s.dimension)
                    || player.isSpectator()
                    || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 64.0;
            if (away) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.walked_away")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, true);
                continue;
            }

            long now = level.getGameTime();
            if (now >= s.end) {
                finish(server, player, s, true);
                continue;
            }

            // Clear hit moles after a short delay. A mole that goes down unhit
            // breaks the combo unless it was a decoy, and its hole clears shortly after.
            for (int i = 0; i < 8; i++) {
                if (s.kind[i] == 0) {
                    continue;
                }
                if (s.hit[i] >= 0) {
                    // A hit mole stays visible for 9 ticks so its points can be shown, then the
                    // hole is freed.
                    if (now >= s.hit[i] + 9L) {
                        s.kind[i] = 0;
                        s.dirty = true;
                    }
                } else if (now >= s.down[i]) {
                    if (!s.escaped[i]) {
                        s.escaped[i] = true;
                        // An unhit decoy that escapes is the correct play, so it never breaks the
                        // combo.
                        if (s.kind[i] != 3 && s.combo > 0) {
                            s.combo = 0;
                            s.dirty = true;
                        }
                    }
                    // An escaped mole's hole is freed 4 ticks after it goes down.
                    if (now >= s.down[i] + 4L) {
                        s.kind[i] = 0;
                        s.dirty = true;
                    }
                }
            }
            if (now >= s.nextSpawn) {
                spawn(level, s, now);
            }
            // Last five seconds: a tick each second.
            long left = s.end - now;
            // The board ticks at 100, 80, 60, 40 and 20 ticks left. It never ticks at 0, because
            // the round finishes at that point.
            if (left <= 100 && left % 20 == 0) {
                sound(level, boardPos(level, s.pos), SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 1.6f);
            }
            // The arrays are handed over as they are. The block entity sees later changes unless
            // it copies them.
            if (s.dirty) {
                s.dirty = false;
                machine(level, s.pos, be -> be.update(s.score, s.combo,
                        s.smashed, s.kind, s.up, s.down, s.hit, s.pts));
            }
        }
    }

    /**
     * Ends the player's round early, refunding the coins if nothing was played yet.
     * Returns false when the player has no round.
     */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // Any swing that landed or missed counts as playing. Swings that hit no hole leave no
        // trace here.
        boolean started = s.smashed > 0 || s.whiffs > 0 || s.decoys > 0 || s.score > 0;
        if (!started && !s.free) {
            ArcadeSessions.refund(player, 2); // nothing played yet
        }
        finish(player.level().getServer(), player, s, started);
        return true;
    }

    /**
     * Ends a round. With a present player and payOut set, hands out tickets and any
     * jackpot, submits the score and plays the result; otherwise only the machine's
     * board is closed.
     */
    private static void finish(MinecraftServer server, @Nullable ServerPlayer player,
                               Session s, boolean payOut) {
        // The session is removed first, so every path below, including a missing level, frees the
        // player and the machine.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));

        ServerLevel level = server.getLevel(s.dimension);
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (player != null && payOut) {
            String name = player.getName().getString();
            if (s.smashed == 0 && s.whiffs == 0 && s.decoys == 0 && s.score == 0) {
                if (!s.free) {
                    ArcadeJackpotSavedData.get(server).add(4);
                }
                ArcadeProgress.onWhackSmashStarted(player, s.free);
            }

            if (s.free) {
            }
            int tickets = ArcadeEconomy.whackSmashTickets(s.score);
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            // The top tier claims the jackpot on paid rounds.
            boolean topTier = s.score > 0 && ArcadeEconomy.whackSmashJackpotTier(s.score);
            int jackpot = 0;
            if (topTier && !s.free) {
                jackpot = ArcadeNetworking.claimJackpot(player,
                        "silverfish_smash", "minigamesarcade.game.silverfish_smash");
            }
            if (topTier) {
                GambaCompat.bonus(player, jackpot > 0
                        ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                        s.free, Component.translatable(
                                "minigamesarcade.game.silverfish_smash"));
            }

            // Submit to this machine's board and the server-wide board; rank 0 is a new high score.
            int rank = s.score > 0
                    ? ArcadeScoresSavedData.get(level).submit(s.pos, "silverfish_smash", name, s.score)
                    : -1;
            if (s.score > 0) {
                ArcadeGlobalScoresSavedData.get(server).submit("silverfish_smash", name, s.score, level);
            }

            // The lambda needs an effectively final copy of tickets.
            int paid = tickets;
            machine(level, s.pos, be -> be.finish(s.score, paid, now,
                    ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));

            // Buzzer, then the result jingle.
            Vec3 board = boardPos(level, s.pos);
            sound(level, board, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.3f, 0.6f);
            schedule(level, 6, l -> l.playSound(null, board.x, board.y, board.z,
                    SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.3f, 0.6f));
            jingle(level, board, tickets);

            player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.final",
                    s.score, s.smashed, s.golden, s.bestCombo, tickets)
                    .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            if (rank == 0) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.high_score")
                        .withStyle(ChatFormatting.AQUA));
            }

            ArcadeProgress.onWhackSmashFinished(
                    player, s.smashed, s.golden, tickets + jackpot);
            return;
        }
        // Without a payout, -1 tickets tells the board that no result was awarded.
        machine(level, s.pos, be -> be.finish(s.score, -1, now,
                ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));
    }

    /** Schedules the result jingle: rising notes on a win, falling notes otherwise. */
    private static void jingle(ServerLevel level, Vec3 at, int tickets) {
        float[] win = {1.0f, 1.26f, 1.5f, 2.0f};
        float[] lose = {1.0f, 0.84f, 0.7f};
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            float p = notes[i];
            // The notes start 14 ticks after the finish, once the two buzzers at 0 and 6 ticks
            // have played, and then follow every 3 ticks.
            schedule(level, 14 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
                    tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.8f, p));
        }
        // Big wins get a level-up sound after the jingle.
        if (tickets >= 18) {
            schedule(level, 14 + notes.length * 3, l -> l.playSound(null, at.x, at.y, at.z,
                    SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f));
        }
    }
}
