package com.example.arcade;

import com.example.ModItems;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.StatsBookNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bowling server side: sessions, throws into {@link BowlingSim}, scoring
 * and payout. Turn phases:
 *   0 READY   — charge-click → throw into {@link BowlingSim}
 *   1 ROLLING — wait for the ball to die
 *   2 REPORT  — scoreboard shows the call
 *   3 SWEEP   — pin-setter cycle, then back to READY
 */
public final class BowlingManager {
    private static final String BALL_TAG = "bowling_session";

    // --- phase durations (ticks) ---
    private static final long SWEEP_TICKS = 18;  // bar comes down, rack rises

    private BowlingManager() {}

    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final long id; // stamped on the ball handed out this session
        final BowlingScore score = new BowlingScore();
        int rack = 1023;
        int phase = 0; // 0 READY, 1 ROLLING, 2 REPORT, 3 SWEEP — see class doc
        long phaseTick;
        long lastAction;
        BowlingSim.@Nullable Result pending;
        boolean pendingFresh; // fresh-rack roll
        boolean turkeyAwarded;
        boolean ballOut; // a ball has been handed out and not thrown yet
        long noBallSince = -1L; // no-ball grace window start (tick), -1 = ball in hand

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long id, long now) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.id = id;
            this.phaseTick = now;
            this.lastAction = now;
        }
    }

    /** A one-shot scheduled server-tick action (sounds/particles landing on the beat). */
    private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {}

    private static final SecureRandom IDS = new SecureRandom();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<String, UUID> MACHINES = new HashMap<>();     // lane key → player bowling on it
    /** Charge-start yaw per thrower, tiny transient — cleared on throw/disconnect. */
    private static final Map<UUID, Float> CHARGE_YAW = new HashMap<>();
    private static final List<Task> TASKS = new ArrayList<>();
    private static long serverTicks;

    /** Game id used for the score boards. */
    private static final String GAME = "bowling";

    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        // The key combines the dimension and the packed position, so lanes at the same coordinates
        // in different dimensions stay separate.
        return dim + "@" + pos.asLong();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BowlingManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            CHARGE_YAW.remove(handler.player.getUUID());
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                // On disconnect the session ends without payout and the lane is released.
                finish(server, null, s, false);
            }
        });
        // Register the stat-book row for bowling.
        StatsBookNetworking.EXTRA_ROWS.add(
                new StatsBookNetworking.Row("bowling", "minigamesarcade.game.bowling",
                        5, 0, -1, -1, -1, -1));
    }

    // --- board facts -----------------------------------------------------

    public static boolean isStart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BowlingAlleyBlock
                && state.getValue(BowlingAlleyBlock.PART) == BowlingAlleyBlock.Part.START;
    }

    /** Facing of the alley block, NORTH if the block is gone. */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BowlingAlleyBlock
                ? state.getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
    }

    private static void machine(ServerLevel level, BlockPos pos, Consumer<BowlingLaneBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BowlingLaneBlockEntity be) {
            action.accept(be);
        }
    }

    private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
    }

    // --- geometry ----------------------------------------------------------

    /** Lane coords → world: forward along the lane, height above the floor,
     *  lateral to the right of the lane's center line. */
    public static Vec3 toWorld(BlockPos start, Direction dir, double forward, double height, double lateral) {
        Direction right = dir.getClockWise();
        Vec3 center = Vec3.atBottomCenterOf(start);
        // Forward is measured from the back edge of the start block: forward 0.5 is the block
        // center, and each unit after that is one block further along the lane.
        double along = forward - 0.5;
        return new Vec3(
                center.x + dir.getStepX() * along + right.getStepX() * lateral,
                center.y + height,
                center.z + dir.getStepZ() * along + right.getStepZ() * lateral);
    }

    // --- wire --------------------------------------------------------------

    private static void sendState(ServerPlayer player, Session s, boolean active, int score, int tickets, int rank) {
        if (ServerPlayNetworking.canSend(player, BowlingNetworking.StatePayload.TYPE)) {
            ServerPlayNetworking.send(player, new BowlingNetworking.StatePayload(
                    s.pos, active, score, s.score.strikes(), tickets, rank));
        }
    }

    // --- session & ball supply ---------------------------------------------

    /** Authoritative ball identity: only the ball handed out this session throws. */
    public static boolean validBall(ServerPlayer player, ItemStack stack) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The stamp must match this session's random id, so a ball from an earlier session or any
        // unstamped ball is rejected.
        return data != null && data.copyTag().getLong(BALL_TAG) == s.id;
    }

    private static boolean hasBall(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ModItems.BOWLING_BALL)) {
                return true;
            }
        }
        // A ball held on the cursor in an open menu counts as well, so the player is not given a
        // second ball.
        return player.containerMenu.getCarried().is(ModItems.BOWLING_BALL);
    }

    private static void giveBall(ServerPlayer player, Session s) {
        ItemStack ball = new ItemStack(ModItems.BOWLING_BALL);
        CompoundTag tag = new CompoundTag();
        tag.putLong(BALL_TAG, s.id);
        ball.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Hand it straight into an empty main hand (ready for charging);
        // otherwise hand it over like any other stack.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ball);
        } else {
            ArcadeNetworking.giveStack(player, ball);
        }
        s.ballOut = true;
    }

    private static void removeBalls(ServerPlayer player) {
        // Every bowling ball, regardless of session stamp.
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ModItems.BOWLING_BALL)) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        if (player.containerMenu.getCarried().is(ModItems.BOWLING_BALL)) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // Any charge still in progress is stopped, so a ball that has been taken away cannot still
        // be released.
        player.stopUsingItem();
    }

    /** Charge start: remember the yaw; it sets the aim of the throw. */
    public static void beginCharge(ServerPlayer player) {
        CHARGE_YAW.put(player.getUUID(), player.getYRot());
    }

    // --- clicks ------------------------------------------------------------

    /** Inserting a token at the lane start: pays 2 play tokens (free in
     *  creative) and starts a session. Does nothing while your run is live. */
    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session current = SESSIONS.get(player.getUUID());
        if (current != null) {
            if (!current.pos.equals(pos)) {
                player.displayClientMessage(
                        Component.translatable("minigamesarcade.bowling.finish_first")
                                .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        // A lane can belong to only one player; the key is the dimension together with the packed
        // block position.
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            player.displayClientMessage(Component.translatable("minigamesarcade.bowling.busy")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.BOWL_COST)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.coin.need",
                    ArcadeEconomy.BOWL_COST).withStyle(ChatFormatting.RED), true);
            return;
        }
        start(player, pos, free);
    }

    /** Right-click on the lane start: the waiting player gets the ball back,
     *  everyone else sees whether the lane is taken. */
    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.displayClientMessage(
                        Component.translatable("minigamesarcade.bowling.finish_first")
                                .withStyle(ChatFormatting.YELLOW), true);
            } else if (own.phase == 0 && !hasBall(player)) {
                giveBall(player, own); // lost the ball? have another
            }
            return;
        }
        // When no session holds the lane but the machine still shows a running game, it is closed
        // with no payout before anything else is done.
        if (!busy) {
            // A machine still showing a game without a session gets closed.
            machine(level, pos, be -> {
                if (be.active()) {
                    be.finish(be.score().runningTotal(), 0,
                            ArcadeScoresSavedData.get(level).top(pos, GAME), level.getGameTime());
                }
            });
        }
        if (busy) {
            player.displayClientMessage(Component.translatable("minigamesarcade.bowling.busy")
                    .withStyle(ChatFormatting.RED), true);
        } else if (player.hasInfiniteMaterials()) {
            // Only a creative player bowls free; everyone else inserts tokens.
            start(player, pos, true);
        } else {
            player.displayClientMessage(Component.translatable("minigamesarcade.bowling.insert", 2), true);
        }
    }

    /** Opens a session on the lane. Paid sessions feed the jackpot at their first roll;
     *  free creative sessions touch no jackpot. */
    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.serverLevel();
        long id;
        // Zero is skipped because validBall compares the stamped tag with the session id, and a
        // ball without the tag would read back as 0.
        do {
            id = IDS.nextLong();
        } while (id == 0L);
        long now = level.getGameTime();
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, id, now);
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());

        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, GAME);
        machine(level, pos, be -> be.start(player.getName().getString(), top, now));
        giveBall(player, s);

        // Start sound at the lane, pin-setter sound at the deck.
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7F, 1.2F);
        Vec3 deck = toWorld(pos, facing(level, pos), 5.22, 0.5, 0.0);
        level.playSound(null, deck.x, deck.y, deck.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6F, 1.3F);
        sendState(player, s, true, 0, 0, -1);
        player.displayClientMessage(Component.translatable("minigamesarcade.bowling.started")
                .withStyle(ChatFormatting.GREEN), true);
    }

    // --- the throw ---------------------------------------------------------

    /** A released charge: validate position + session, translate the held
     *  ball into a {@link BowlingSim.Throw} (AIM = start-of-charge yaw vs lane,
     *  POWER = charge ticks, SPIN = current-vs-start yaw delta mapped into
     *  ±1), run the sim, and schedule the sounds. */
    public static boolean throwBall(ServerPlayer player, int chargeTicks) {
        // The charge yaw is removed up front so that every return path, including rejections,
        // clears it for the next charge.
        Float startYaw = CHARGE_YAW.remove(player.getUUID());
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            player.displayClientMessage(Component.translatable("minigamesarcade.bowling.no_game")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        if (!level.dimension().equals(s.dimension) || !isStart(level, s.pos)) {
            return false;
        }
        // Throws are only accepted in READY and before the game is over; a throw while rolling,
        // reporting or sweeping is ignored.
        if (s.phase != 0 || s.score.over()) {
            return false;
        }
        if (chargeTicks < 4) {
            // A tap is not a throw.
            return false;
        }

        Direction dir = facing(level, s.pos);
        Direction right = dir.getClockWise();
        Vec3 origin = Vec3.atBottomCenterOf(s.pos);
        Vec3 rel = player.position().subtract(origin);
        // The +0.5 puts "along" on the same scale as toWorld's forward, so standing on the start
        // block's center reads 0.5 and the foul line at forward 1.0 sits half a block ahead.
        double along = rel.x * dir.getStepX() + rel.z * dir.getStepZ() + 0.5;
        double lateral = rel.x * right.getStepX() + rel.z * right.getStepZ();
        // The player has to stand on the approach: within its length, its
        // width and a vertical band around the floor.
        if (along > 1.05
                || along < -2.0
                || Math.abs(lateral) > 0.9
                || Math.abs(rel.y) > 1.5) {
            player.displayClientMessage(Component.translatable("minigamesarcade.bowling.stand_approach")
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }

        // --- mouse throw → simulation Throw ---------------------------------
        // AIM: the yaw at charge-start vs the lane's dead-ahead, clamped to ±9°.
        float laneYaw = dir.toYRot();
        float aimYaw = startYaw != null ? startYaw : player.getYRot();
        // The difference is wrapped first so crossing the ±180° seam gives a small angle, and is
        // then clamped to ±9°.
        double aimDeg = Mth.clamp(Mth.wrapDegrees(aimYaw - laneYaw), -9.0, 9.0);
        // Without a recorded charge start there is no swing, so the throw aims along the current
        // yaw with zero spin.
        double swing = startYaw != null ? Mth.wrapDegrees(player.getYRot() - startYaw) : 0.0;
        // A 30° turn of the view during the charge gives full spin, and any larger turn is clamped
        // to ±1.
        double spin = Mth.clamp(swing / ArcadeEconomy.BOWL_FULL_SPIN_DEGREES, -1.0, 1.0);
        // POWER: full charge after 30 ticks.
        double charge = Math.min(1.0, chargeTicks / (double) ArcadeEconomy.BOWL_CHARGE_TICKS);
        // Power maps linearly onto ball speed: charge 0 gives 2.4, a full charge (30 ticks or
        // more) gives 2.4 + 3.2 = 5.6.
        double speed = ArcadeEconomy.BOWL_MIN_SPEED
                + (ArcadeEconomy.BOWL_MAX_SPEED - ArcadeEconomy.BOWL_MIN_SPEED) * charge;
        BowlingSim.Throw spec = new BowlingSim.Throw(lateral, Math.toRadians(aimDeg), speed, spin).clamp();

        long seed = IDS.nextLong();
        BowlingSim.Result res = BowlingSim.run(s.rack, spec, seed);

        long now = level.getGameTime();
        s.pending = res;
        // Fresh rack only when all pins stand and the score expects a new rack.
        s.pendingFresh = s.rack == 1023 && s.score.freshRackNext();
        if (!s.free && s.score.rollCount() == 0) {
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        if (s.score.rollCount() == 0) {
            ArcadeProgress.onBowlingStarted(player, s.free);
        }
        s.phase = 1; // ROLLING: the deck waits until the ball is dead
        s.phaseTick = now;
        s.lastAction = now;
        s.ballOut = false;
        // The roll lasts at least 10 ticks even if the sim reports fewer, so the deck always shows
        // some motion.
        int ticks = Math.max(10, res.ticks());
        machine(level, s.pos, be -> be.roll(spec, seed, ticks, now));

        Vec3 foul = toWorld(s.pos, dir, 1.0, 0.2, spec.startC());
        // Touchdown at the foul line and the swing at the player.
        level.playSound(null, foul.x, foul.y, foul.z, SoundEvents.STONE_PLACE, SoundSource.BLOCKS,
                0.9F, 0.55F);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.4F, 0.6F);
        Vec3 deck = toWorld(s.pos, dir, 5.47, 0.3, 0.0);
        if (res.hitTick() >= 0) {
            // Only pins that were standing before the throw count, so the sim's knocked mask is
            // masked by the current rack.
            int knocked = Integer.bitCount(res.knocked() & s.rack);
            schedule(level, res.hitTick(), l -> {
                l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.BONE_BLOCK_BREAK,
                        SoundSource.BLOCKS, 0.7F + knocked * 0.05F, 0.9F);
                l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.WOOD_BREAK,
                        SoundSource.BLOCKS, 0.4F + knocked * 0.06F, 1.1F);
            });
            // A hit that knocks five or more pins adds a second, lower impact sound two ticks
            // later.
            if (knocked >= 5) {
                schedule(level, res.hitTick() + 2, l ->
                        l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.BONE_BLOCK_HIT,
                                SoundSource.BLOCKS, 0.8F, 0.7F));
            }
        }
        if (res.gutter()) {
            // Gutter sound mid-lane on the side the ball started on.
            Vec3 mid = toWorld(s.pos, dir, 2.5, 0.1,
                    Math.signum(spec.startC() == 0 ? 1.0 : spec.startC())
                            * 0.44);
            schedule(level, 6, l -> l.playSound(null, mid.x, mid.y, mid.z,
                    SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.7F, 0.5F));
        }
        return true;
    }

    // --- tick: landing + walk-away -----------------------------------------

    private static void applyResult(ServerLevel level, ServerPlayer player, Session s) {
        BowlingSim.Result res = s.pending;
        s.pending = null;
        if (res == null) {
            return;
        }
        // Masking with the current rack keeps pins that were already down from being counted
        // twice; 3 standing pins with all 10 reported knocked still scores 3.
        int knocked = Integer.bitCount(res.knocked() & s.rack);
        int standingAfter = res.standing() & s.rack;
        boolean fresh = s.pendingFresh;

        s.score.roll(knocked);

        // Classify the roll; "strike" only on a fresh rack.
        // Calls: 1 gutter, 2 spare, 3 strike, 4 double, 5 turkey, 6 split, 7 miss, 8 open.
        int value = knocked;
        int run = s.score.currentStrikeRun();
        final int call;
        if (fresh && knocked == 10) {
            // The streak length from the score picks the call: 1 is a strike, 2 a double, and 3 or
            // more a turkey.
            call = run >= 3 ? 5 : (run == 2 ? 4 : 3);
            value = run; // strike calls carry the streak length
            ArcadeProgress.onBowlingStrike(player, run);
        } else if (!fresh && standingAfter == 0 && knocked > 0) {
            call = 2;
        } else if (knocked == 0) {
            call = res.gutter() ? 1 : 7;
        } else if (fresh && BowlingSim.isSplit(standingAfter)) {
            call = 6;
            value = standingAfter;
        } else {
            call = 8;
        }

        long now = level.getGameTime();
        s.rack = standingAfter;
        s.phase = 2; // REPORT
        s.phaseTick = now;

        int[] rolls = s.score.rolls();
        final int finalCall = call;
        final int finalValue = value;
        machine(level, s.pos, be -> be.result(rolls, standingAfter, finalCall, finalValue, now));

        // Reaction over the pin deck.
        Direction dir = facing(level, s.pos);
        Vec3 deck = toWorld(s.pos, dir, 5.47, 0.5, 0.0);
        switch (call) {
            case 3, 4, 5 -> {
                float[] notes = run >= 3
                        ? new float[]{1.0F, 1.26F, 1.5F, 2.0F}
                        : new float[]{1.0F, 1.5F, 2.0F};
                for (int i = 0; i < notes.length; i++) {
                    float p = notes[i];
                    schedule(level, i * 3, l -> l.playSound(null, deck.x, deck.y, deck.z,
                            SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.9F, p));
                }
                level.sendParticles(ParticleTypes.FIREWORK, deck.x, deck.y, deck.z,
                        run >= 3 ? 30 : 16, 0.3, 0.2, 0.3, 0.06);
            }
            case 2 -> {
                level.playSound(null, deck.x, deck.y, deck.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.BLOCKS, 0.9F, 1.6F);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, deck.x, deck.y, deck.z,
                        10, 0.3, 0.15, 0.3, 0.02);
            }
            case 7, 1 -> level.playSound(null, deck.x, deck.y, deck.z,
                    SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 0.7F, 0.6F);
            case 6 -> level.playSound(null, deck.x, deck.y, deck.z,
                    SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.8F, 0.7F);
            default -> {}
        }
        player.displayClientMessage(Component.translatable("minigamesarcade.bowling.hud", s.score.runningTotal())
                .withStyle(ChatFormatting.AQUA), true);
        sendState(player, s, true, s.score.runningTotal(), 0, -1);
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected before they run, so an action that calls schedule does not
            // change TASKS during the iteration.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // A task whose dimension is no longer loaded is dropped without running.
                ServerLevel level = server.getLevel(t.dimension());
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }

        // The loop runs over a copy because finish removes entries from SESSIONS while it
        // iterates.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // The session closes without payout when the player is offline, the dimension is gone
            // or the start block is no longer there.
            if (player == null || level == null || !isStart(level, s.pos)) {
                // Offline or the lane vanished: close the session without payout.
                finish(server, player, s, false);
                continue;
            }
            Vec3 approach = toWorld(s.pos, facing(level, s.pos), 0.5, 0.9, 0.0);
            if (!player.level().dimension().equals(s.dimension)
                    || player.isSpectator()
                    || player.distanceToSqr(approach) > 64.0) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.walked_away")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, true);
                continue;
            }
            long now = level.getGameTime();
            switch (s.phase) {
                case 1 -> { // ball rolling: wait until it actually dies
                    // The lane's own roll length is used so the result lands when its animation
                    // ends; 40 ticks is the fallback when the block entity is missing.
                    int ticks = level.getBlockEntity(s.pos) instanceof BowlingLaneBlockEntity be
                            ? be.rollTicks() : 40;
                    if (now - s.phaseTick >= ticks) {
                        applyResult(level, player, s);
                    }
                }
                case 2 -> { // report shown: end the game or start the sweep
                    if (now - s.phaseTick >= ArcadeEconomy.BOWL_RESULT_TICKS) {
                        if (s.score.over()) {
                            finish(server, player, s, true);
                            break;
                        }
                        // After a strike or a finished frame the rack resets to all ten pins;
                        // otherwise the pins left standing stay for the next ball.
                        s.rack = s.score.freshRackNext() ? 1023 : s.rack;
                        s.phase = 3; // SWEEP: the cycle runs, then the deck is yours
                        s.phaseTick = now;
                        int rack = s.rack;
                        machine(level, s.pos, be -> be.sweep(rack, now));
                        Vec3 deck = toWorld(s.pos, facing(level, s.pos), 5.52, 0.6, 0.0);
                        level.playSound(null, deck.x, deck.y, deck.z,
                                SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 1.2F);
                    }
                }
                case 3 -> { // deck cleared → ready signal
                    if (now - s.phaseTick >= SWEEP_TICKS) {
                        s.phase = 0;
                        s.phaseTick = now;
                        machine(level, s.pos, be -> be.ready(now));
                        // Ball return sound, then a new ball if the player has none.
                        Vec3 ret = toWorld(s.pos, facing(level, s.pos), 0.5, 0.7,
                                1.0);
                        level.playSound(null, ret.x, ret.y, ret.z, SoundEvents.STONE_HIT,
                                SoundSource.BLOCKS, 0.6F, 0.7F);
                        if (!hasBall(player)) {
                            giveBall(player, s);
                        }
                    }
                }
                default -> { // ready: waiting for the throw
                    if (hasBall(player)) {
                        s.noBallSince = -1L;
                    } else {
                        // Without a ball, count down before the game closes.
                        if (s.noBallSince < 0L) {
                            s.noBallSince = now;
                        } else {
                            long gone = now - s.noBallSince;
                            // 300 ticks is the grace time without a ball; the countdown shown is
                            // (300 - gone) / 20 seconds and is refreshed once every 20 ticks.
                            if (gone >= ArcadeEconomy.BOWL_NO_BALL_TICKS) {
                                player.sendSystemMessage(Component.translatable(
                                                "minigamesarcade.bowling.no_ball_quit")
                                        .withStyle(ChatFormatting.YELLOW));
                                finish(server, player, s, true);
                                break;
                            }
                            if (gone % 20L == 0L) {
                                player.displayClientMessage(Component.translatable(
                                                "minigamesarcade.bowling.no_ball",
                                                (ArcadeEconomy.BOWL_NO_BALL_TICKS - gone) / 20L)
                                        .withStyle(ChatFormatting.YELLOW), true);
                            }
                        }
                    }
                    // lastAction only changes on a throw, so a session that stays in READY for
                    // more than 900 ticks is closed with payout.
                    if (now - s.lastAction > 900L) {
                        player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.idle")
                                .withStyle(ChatFormatting.YELLOW));
                        finish(server, player, s, true);
                    }
                }
            }
        }
    }

    // --- end a session -------------------------------------------------------

    private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
        // The session and lane entries are removed first, so the lane is free again even if the
        // rest of this method returns early.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        // Loose bowling balls around the lane are removed.
        ServerLevel level = server.getLevel(s.dimension);
        if (level != null) {
            // Dropped balls within 24 blocks of the lane are removed no matter which session
            // stamped them.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(s.pos).inflate(24.0), e -> e.getItem().is(ModItems.BOWLING_BALL))) {
                item.discard();
            }
        }
        if (player != null) {
            removeBalls(player);
            CHARGE_YAW.remove(player.getUUID());
        }

        boolean complete = s.score.over();
        // An unfinished game pays out on its running total.
        int score = complete ? s.score.total() : s.score.runningTotal();
        // When there is no player, no payout or no level, the only outcome is that the machine
        // shows the final score.
        if (player == null || !payOut || level == null) {
            // No payout: the machine simply closes.
            if (level != null) {
                machine(level, s.pos, be -> be.finish(score, 0,
                        ArcadeScoresSavedData.get(level).top(s.pos, GAME), level.getGameTime()));
            }
            if (player != null) {
                sendState(player, s, false, score, 0, -1);
            }
            return;
        }

        String name = player.getName().getString();
        if (s.score.rollCount() == 0 && s.phase == 0) {
            if (!s.free) {
                ArcadeJackpotSavedData.get(server).add(4);
            }
            ArcadeProgress.onBowlingStarted(player, s.free);
        }
        if (s.free) {
        }
        int tickets = ArcadeEconomy.bowlTickets(score);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        // JACKPOT: only a perfect 300 from a paid session claims the jackpot.
        boolean perfect = complete && score >= 300;
        // A free creative session never claims the jackpot, which matches throwBall(), where free
        // sessions add nothing to it.
        int jackpot = perfect && !s.free
                ? ArcadeNetworking.claimJackpot(player, "bowling", "minigamesarcade.game.bowling")
                : 0;
        if (perfect) {
            // Gamba: a perfect game counts as a jackpot occasion.
            GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
                    Component.translatable("minigamesarcade.game.bowling"));
        }

        // Only a score above zero goes on the boards.
        int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, GAME, name, score) : -1;
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(server).submit(GAME, name, score, level);
        }
        int strikes = s.score.strikes();
        if (strikes > 0) {
            // Strikes are kept as their own personal best.
            ArcadePlayerBestsSavedData.get(server).record(name, "bowling.strikes", strikes);
        }
        int paid = tickets;
        machine(level, s.pos, be -> be.finish(score, paid,
                ArcadeScoresSavedData.get(level).top(s.pos, GAME), level.getGameTime()));

        // Payout jingle above the lane.
        Vec3 at = toWorld(s.pos, facing(level, s.pos), 2.0,
                2.5, 0.0);
        jingle(level, at, tickets, perfect);

        sendState(player, s, false, score, tickets, rank);
        player.sendSystemMessage((complete
                        ? Component.translatable("minigamesarcade.bowling.final", score, strikes, tickets)
                        : Component.translatable("minigamesarcade.bowling.final_partial", score, strikes, tickets))
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        if (rank == 0) {
            player.sendSystemMessage(
                    Component.translatable("minigamesarcade.bowling.high_score").withStyle(ChatFormatting.AQUA));
        }
        if (perfect) {
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                            "minigamesarcade.bowling.perfect_broadcast", name).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        ArcadeProgress.onBowlingFinished(player, score, complete, perfect, tickets + jackpot);
    }

    /** The payout jingle: rising notes when tickets were won, sinking ones
     *  otherwise, plus a flourish for big wins and the perfect game. */
    private static void jingle(ServerLevel level, Vec3 at, int tickets, boolean perfect) {
        float[] win = {1.0F, 1.26F, 1.5F, 2.0F};   // major, rising
        float[] lose = {1.0F, 0.84F, 0.7F};        // minor, sinking
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            float p = notes[i];
            // The notes start 6 ticks later and follow each other every 3 ticks; the flourish
            // comes right after the last note.
            schedule(level, 6 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
                    tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.8F, p));
        }
        if (tickets >= 16 || perfect) {
            schedule(level, 6 + notes.length * 3, l ->
                    l.playSound(null, at.x, at.y, at.z,
                            perfect ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
                            SoundSource.BLOCKS, 0.8F, 1.0F));
        }
    }

    /** Quits the player's game. A started run ends with payout; a paid run
     *  without any roll gets its tokens back ({@link ArcadeSessions#refund}). */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // A run counts as started once a roll is recorded or the phase has left READY, so a ball
        // still in flight also counts as started.
        boolean started = s.score.rollCount() > 0 || s.phase != 0;
        // Only a paid run with no roll gets its 2 tokens back, which is the same amount
        // insertToken charges.
        if (!started && !s.free) {
            ArcadeSessions.refund(player, 2);
        }
        finish(player.level().getServer(), player, s, started);
        return true;
    }

    @Nullable
    public static BlockPos laneOf(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? null : s.pos;
    }
}
