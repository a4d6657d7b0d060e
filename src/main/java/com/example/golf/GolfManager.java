/*
 * Runs one mini golf round per player, held in a static map keyed by player UUID. A round starts
 * when a player clicks tee 1, which charges the play cost unless the player has infinite
 * materials. Each tee click spawns a ball, putts strike it, and the ball's callbacks (cameToRest,
 * lost, sunk) feed back into scoring. Each finished hole adds a row to the round's card, and
 * holeDone either moves to the next tee or calls finish, which totals the card and pays tickets. A
 * once-a-second tick drops rounds whose player left, changed dimension or strayed too far, and
 * respawns a ball that vanished mid-hole.
 */
package com.example.golf;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.example.platform.ServerLifecycleEvents;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerTickEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The whole round. Tee up, stroke the ball until it's holed, score the hole
 * against {@link ArcadeEconomy#golfPar} using the marker's par, tee off the
 * next one, and after the last hole hand back a card worth the round's tickets.
 */
public final class GolfManager {
  private GolfManager() {
  }

  /**
   * Holes are numbered 1 to MAX_HOLES; once the last one is done, holeDone finishes the round
   * without looking for another tee.
   */
  private static final int MAX_HOLES = 18;
  /** Past this many strokes the judgment is taken and we move on. */
  private static final int PICKUP = 8;

  /**
   * Per-player state for one round; a fresh Round is on hole 1 and waiting at the tee.
   */
  private static final class Round {
    final UUID player;
    final ResourceKey<net.minecraft.world.level.Level> dimension;
    final net.minecraft.core.BlockPos start;
    /**
     * True when the player had infinite materials at the start, so no coins were taken and the
     * jackpot was not fed.
     */
    final boolean free;

    /**
     * Number of the hole being played; only the tee with this number is accepted.
     */
    int hole = 1;
    @Nullable net.minecraft.core.BlockPos tee;
    /**
     * Set from ArcadeEconomy.golfPar when the tee is clicked, and held at 0 between holes until
     * then.
     */
    int par;
    /**
     * Horizontal tee-to-hole distance in blocks, used both for par and for the hole's tickets.
     */
    double distance;
    int strokes;
    /**
     * The only ball whose callbacks count; roundOf ignores any other ball carrying this owner.
     */
    @Nullable GolfBallEntity ball;
    // Where the ball came to rest last, for out-of-bounds and respawning.
    Vec3 lastRest = Vec3.ZERO;
    /**
     * True between holes: the player must click the current hole's tee before putting again, and
     * the tick does not respawn a ball.
     */
    boolean atTee = true;
    final List<int[]> card = new java.util.ArrayList<>(); // {hole, strokes, par, tickets}
    int aces;

    Round(UUID player, ResourceKey<Level> dimension, net.minecraft.core.BlockPos start, boolean free) {
      this.player = player;
      this.dimension = dimension;
      this.start = start;
      this.free = free;
    }
  }

  /**
   * Keyed by player UUID, so a player has at most one round at a time.
   */
  private static final Map<UUID, Round> ROUNDS = new HashMap<>();

  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(GolfManager::tick);
    // The disconnect work is handed to the server with execute, so the map is changed on the
    // server thread; the ball is discarded so it does not outlive its round.
    ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> {
      Round r = ROUNDS.remove(h.player.getUUID());
      if (r != null && r.ball != null) r.ball.discard();
    }));
    // Static state would otherwise outlive the stopped server, so rounds and course markers are
    // both cleared.
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
      ROUNDS.clear();
      GolfCourses.clear();
    });
  }

  private static void bar(ServerPlayer p, Component msg) {
    p.displayClientMessage(msg, true);
  }

  private static void status(ServerPlayer p, Round r) {
    bar(p, Component.translatable("minigamesarcade.golf.status", r.hole, r.par, r.strokes)
            .withStyle(net.minecraft.ChatFormatting.GREEN));
  }

  /** Whether this ball is its owner's current ball — used by the ball's own update loop. */
  public static boolean isLiveBall(GolfBallEntity ball) {
    // A ball left over from before a respawn or from an ended round no longer matches Round.ball,
    // so it reports false.
    UUID id = ball.owner();
    Round r = id == null ? null : ROUNDS.get(id);
    return r != null && r.ball == ball;
  }

  /**
   * Returns 0 whenever the ball is not its owner's live ball.
   */
  public static int currentHole(GolfBallEntity ball) {
    UUID id = ball.owner();
    Round r = id == null ? null : ROUNDS.get(id);
    return r != null && r.ball == ball ? r.hole : 0;
  }

  public static boolean fellOff(GolfBallEntity ball) {
    UUID id = ball.owner();
    Round r = id == null ? null : ROUNDS.get(id);
    // True once the ball is more than 8 blocks below its last rest, e.g. a rest at y 64 counts as
    // fallen below y 56; unlike the other lookups this does not check for the live ball.
    return r != null && ball.getY() < r.lastRest.y - 8;
  }

  // -- Live play ---------------------------------------------------------

  /** Right-clicking a tee. {@code number} is what the block was labelled. */
  public static void teeClicked(ServerPlayer player, net.minecraft.core.BlockPos pos, int number) {
    ServerLevel level = player.serverLevel();
    Round r = ROUNDS.get(player.getUUID());
    // With no round, only tee 1 can start one, and only if a hole marker for number 1 is found
    // from here; the cost is taken after these checks, so a refused start costs nothing.
    if (r == null) {
      if (number != 1) {
        bar(player, Component.translatable("minigamesarcade.golf.start_at_one")
                .withStyle(net.minecraft.ChatFormatting.YELLOW));
        return;
      }
      GolfCourses.Marker hole = GolfCourses.find(level, true, 1, pos);
      if (hole == null) {
        bar(player, Component.translatable("minigamesarcade.golf.no_hole", 1)
                .withStyle(net.minecraft.ChatFormatting.RED));
        return;
      }
      boolean free = player.hasInfiniteMaterials();
      if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.GOLF_COST)) {
        bar(player, Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.GOLF_COST)
                .withStyle(net.minecraft.ChatFormatting.RED));
        return;
      }
      if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(4);
      ArcadeProgress.onMachinePlayed(player, 2, free, "mini_golf");
      // The new round has hole 1 and atTee set, so this same click falls through into the tee-off
      // below.
      r = new Round(player.getUUID(), level.dimension(), pos.immutable(), free);
      ROUNDS.put(player.getUUID(), r);
      player.sendSystemMessage(Component.translatable("minigamesarcade.golf.round_started")
              .withStyle(net.minecraft.ChatFormatting.GREEN));
    }
    // While a ball is in play, tee clicks are refused until the hole is done.
    if (!r.atTee) {
      bar(player, Component.translatable("minigamesarcade.golf.play_your_ball", r.hole)
              .withStyle(net.minecraft.ChatFormatting.YELLOW));
      return;
    }
    if (number != r.hole) {
      bar(player, Component.translatable("minigamesarcade.golf.wrong_tee", r.hole)
              .withStyle(net.minecraft.ChatFormatting.YELLOW));
      return;
    }
    GolfCourses.Marker hole = GolfCourses.find(level, true, r.hole, pos);
    if (hole == null) {
      bar(player, Component.translatable("minigamesarcade.golf.no_hole", r.hole)
              .withStyle(net.minecraft.ChatFormatting.RED));
      return;
    }
    r.tee = pos.immutable();
    // Only X and Z count: a tee at x 4, z 8 and a hole at x 10, z 0 give sqrt(36 + 64) = 10
    // blocks, whatever their heights.
    r.distance = Math.sqrt(Math.pow(hole.pos().getX() - pos.getX(), 2) + Math.pow(hole.pos().getZ() - pos.getZ(), 2));
    r.par = ArcadeEconomy.golfPar(hole.par(), r.distance);
    r.strokes = 0;
    r.atTee = false;
    // The ball appears centred over the tee, 0.135 above the block's base; this also becomes
    // lastRest, so a ball lost on its first stroke comes back to the tee.
    Vec3 spawn = new Vec3(pos.getX() + 0.5, pos.getY() + 0.125 + 0.01, pos.getZ() + 0.5);
    r.lastRest = spawn;
    GolfBallEntity ball = GolfBallEntity.create(level, player.getUUID(), spawn);
    level.addFreshEntity(ball);
    r.ball = ball;
    level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.7f, 1.4f);
    player.sendSystemMessage(Component.translatable("minigamesarcade.golf.hole_start",
                    r.hole, r.par, Math.round(r.distance))
            .withStyle(net.minecraft.ChatFormatting.AQUA));
  }

  /** The putter's swing lands here. */
  public static void putt(ServerPlayer player, int chargeTicks) {
    Round r = ROUNDS.get(player.getUUID());
    // Without a round the player is told so; a round with no live ball ignores the swing silently.
    if (r == null || r.ball == null || r.ball.isRemoved()) {
      if (r == null) bar(player, Component.translatable("minigamesarcade.golf.no_round")
              .withStyle(net.minecraft.ChatFormatting.YELLOW));
      return;
    }
    GolfBallEntity ball = r.ball;
    // A moving ball cannot be struck, so each stroke starts from rest.
    if (!ball.resting()) return;
    // Squared distance, so the player must be within 3 blocks of the ball.
    if (player.distanceToSqr(ball) > 9) {
      bar(player, Component.translatable("minigamesarcade.golf.too_far")
              .withStyle(net.minecraft.ChatFormatting.YELLOW));
      return;
    }
    // Only the horizontal part of the look direction counts.
    Vec3 look = player.getViewVector(1.0f);
    Vec3 dir = new Vec3(look.x, 0, look.z);
    if (dir.lengthSqr() < 1.0e-4) return;
    dir = dir.normalize();
    float power = PutterItem.power(chargeTicks);
    // A tap barely moves it, a full backswing is a real stroke.
    double speed = 0.04 + 0.86 * power;
    // Saved before the stroke, so a ball lost on this stroke returns here.
    r.lastRest = ball.position();
    r.strokes++;
    ball.strike(dir, speed);
    player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
    player.serverLevel().playSound(null, ball.getX(), ball.getY(), ball.getZ(),
            SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 0.8f, 1.3f + 0.4f * power);
    status(player, r);
  }

  /** The ball stopped. Time to decide what this was. */
  public static void cameToRest(GolfBallEntity ball) {
    Round r = roundOf(ball);
    ServerPlayer p = r == null ? null : player(ball, r);
    if (r == null || p == null) return;
    // This also moves the fellOff threshold and the point a lost ball returns to.
    r.lastRest = ball.position();
    // The check runs on rest, so the stroke that reaches PICKUP is still played out before the
    // hole is scored.
    if (r.strokes >= PICKUP) {
      p.sendSystemMessage(Component.translatable("minigamesarcade.golf.picked_up", PICKUP)
              .withStyle(net.minecraft.ChatFormatting.GRAY));
      ball.discard();
      holeDone(p, r);
    }
  }

  /** The ball was lost. A penalty stroke, played again from where it last rested. */
  public static void lost(GolfBallEntity ball) {
    Round r = roundOf(ball);
    ServerPlayer p = r == null ? null : player(ball, r);
    // A ball with no live round has nothing to return to and is simply removed.
    if (r == null || p == null) {
      ball.discard();
      return;
    }
    // The penalty counts before the pickup check, so a ball lost on stroke 7 ends the hole at 8.
    r.strokes++;
    ball.setDeltaMovement(Vec3.ZERO);
    ball.setPos(r.lastRest.x, r.lastRest.y, r.lastRest.z);
    ball.strike(new Vec3(1, 0, 0), 0); // sit still until the next push
    ball.level().playSound(null, ball.getX(), ball.getY(), ball.getZ(),
            SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.6f, 1.4f);
    bar(p, Component.translatable("minigamesarcade.golf.penalty", r.strokes)
            .withStyle(net.minecraft.ChatFormatting.RED));
    if (r.strokes >= PICKUP) {
      ball.discard();
      holeDone(p, r);
    }
  }

  public static void sunk(GolfBallEntity ball) {
    Round r = roundOf(ball);
    ServerPlayer p = r == null ? null : player(ball, r);
    if (r == null || p == null) return;
    // diff is strokes minus par; one stroke is an ace whatever the par, otherwise e.g. par 4 in 2
    // is eagle, in 5 bogey, in 7 over.
    int diff = r.strokes - r.par;
    String word = r.strokes == 1 ? "ace"
            : diff <= -3 ? "albatross"
            : diff == -2 ? "eagle"
            : diff == -1 ? "birdie"
            : diff == 0 ? "par"
            : diff == 1 ? "bogey"
            : diff == 2 ? "double_bogey" : "over";
    p.sendSystemMessage(Component.translatable("minigamesarcade.golf.sunk",
                    r.hole, r.strokes, Component.translatable("minigamesarcade.golf.word." + word))
            .withStyle(diff <= 0 ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.WHITE));
    if (r.strokes == 1) {
      r.aces++;
      ArcadeProgress.award(p, "hole_in_one", "ace");
      p.serverLevel().playSound(null, p.blockPosition(),
              SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
    }
    holeDone(p, r);
  }

  /** Tickets for this hole, then the next tee — or the card. */
  private static void holeDone(ServerPlayer p, Round r) {
    // Strokes are capped at PICKUP for both the tickets and the card.
    int strokes = Math.min(r.strokes, PICKUP);
    int tickets = ArcadeEconomy.golfHoleTickets(strokes, r.par, r.distance);
    r.card.add(new int[]{r.hole, strokes, r.par, tickets});
    // Clearing ball makes roundOf reject any further callbacks from the finished ball.
    r.ball = null;
    r.atTee = true;
    ServerLevel level = p.serverLevel();
    // The next tee is searched from the round's start block; after MAX_HOLES, or when no marker
    // for the next number is found, the round ends here.
    GolfCourses.Marker next = r.hole < MAX_HOLES ? GolfCourses.find(level, false, r.hole + 1, r.start) : null;
    if (next == null) {
      finish(p, r);
      return;
    }
    r.hole++;
    r.strokes = 0;
    // par stays 0 until the next tee click computes it.
    r.par = 0;
    bar(p, Component.translatable("minigamesarcade.golf.next_tee", r.hole)
            .withStyle(net.minecraft.ChatFormatting.AQUA));
  }

  private static void finish(ServerPlayer p, Round r) {
    // The round is removed first, so later calls for this player find no round.
    ROUNDS.remove(r.player);
    int total = 0, par = 0;
    int tickets = 0;
    p.sendSystemMessage(Component.translatable("minigamesarcade.golf.card_title")
            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
    for (int[] h : r.card) {
      total += h[1];
      par += h[2];
      tickets += h[3];
      MutableComponent line = Component.translatable("minigamesarcade.golf.card_line", h[0], h[1], h[2]);
      p.sendSystemMessage(line.withStyle(h[1] < h[2]
              ? net.minecraft.ChatFormatting.GREEN
              : h[1] == h[2] ? net.minecraft.ChatFormatting.WHITE : net.minecraft.ChatFormatting.GRAY));
    }
    // A round pays at most 24 tickets however many the holes earned.
    tickets = Math.min(24, tickets);
    boolean beatPar = total < par;
    if (r.free) {
    }
    int over = total - par;
    // Score to par: 0 shows as E, 2 over as +2, and -1 stays -1.
    String toPar = over == 0 ? "E" : over > 0 ? "+" + over : String.valueOf(over);
    p.sendSystemMessage(Component.translatable("minigamesarcade.golf.card_total", total, par, toPar, tickets)
            .withStyle(net.minecraft.ChatFormatting.GOLD));
    if (tickets > 0) ArcadeNetworking.giveTickets(p, tickets);
    ArcadeProgress.onTicketsPaid(p, tickets);
    ArcadeProgress.award(p, "mini_golf", "played");
    // Beating par earns this award only on a card of at least three holes.
    if (r.card.size() >= 3 && beatPar) ArcadeProgress.award(p, "under_par", "under");
    p.serverLevel().playSound(null, p.blockPosition(),
            tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BELL.value(),
            SoundSource.PLAYERS, 0.7f, 1.2f);
  }

  /** Walked off or changed dimension — the round ends, the score is lost. */
  public static void quit(ServerPlayer p, boolean asked) {
    // Removing first makes a repeated quit do nothing; asked decides whether a player with no
    // round is told so.
    Round r = ROUNDS.remove(p.getUUID());
    if (r == null) {
      if (asked) bar(p, Component.translatable("minigamesarcade.golf.no_round")
              .withStyle(net.minecraft.ChatFormatting.YELLOW));
      return;
    }
    if (r.ball != null) r.ball.discard();
    p.sendSystemMessage(Component.translatable("minigamesarcade.golf.abandoned")
            .withStyle(net.minecraft.ChatFormatting.YELLOW));
  }

  // -- Upkeep ------------------------------------------------------------

  private static void tick(MinecraftServer server) {
    // Runs once every 20 server ticks, and not at all while no rounds exist.
    if (ROUNDS.isEmpty() || server.getTickCount() % 20 != 0) return;
    // Iterates a copy because quit and remove change ROUNDS inside the loop.
    for (Round r : new java.util.ArrayList<>(ROUNDS.values())) {
      ServerPlayer p = server.getPlayerList().getPlayer(r.player);
      if (p == null) {
        ROUNDS.remove(r.player);
        continue;
      }
      boolean away = !p.level().dimension().equals(r.dimension)
              || p.blockPosition().distSqr(r.start) > 24576.0;
      if (away) {
        quit(p, false);
        continue;
      }
      // A ball that vanished some other way must not strand the round with
      // no way to putt.
      if (!r.atTee && (r.ball == null || r.ball.isRemoved())) {
        // The new ball appears at lastRest, where the old one last rested or was struck.
        ServerLevel level = p.serverLevel();
        GolfBallEntity ball = GolfBallEntity.create(level, p.getUUID(), r.lastRest);
        level.addFreshEntity(ball);
        r.ball = ball;
      }
    }
  }

  @Nullable
  private static Round roundOf(GolfBallEntity ball) {
    UUID id = ball.owner();
    Round r = id == null ? null : ROUNDS.get(id);
    // Matches only the live ball, so a stale ball carrying the same owner gets null.
    return r != null && r.ball == ball ? r : null;
  }

  @Nullable
  private static ServerPlayer player(net.minecraft.world.entity.Entity ball, Round r) {
    // Null when the ball's level has no server or when the player is not online.
    return ball.level().getServer() == null ? null
            : ball.level().getServer().getPlayerList().getPlayer(r.player);
  }
}
