package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BearSnipMachineBlock;
import com.example.block.BeelineCabinetBlock;
import com.example.block.BlockSlayerCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Online arcade play: every game is a server-validated run.
 *
 *  <ol>
 *    <li><b>Open.</b> Right-click a cabinet; the server pushes the leaderboard boards.</li>
 *    <li><b>Start.</b> The client asks for a run on a specific game. The server charges the game's
 *        <i>server-owned</i> cost (the client only ever <i>named</i> the game) and issues a random
 *        <i>run token</i> bound to that purchase.</li>
 *    <li><b>Play.</b> The game plays out on the client.</li>
 *    <li><b>Submit.</b> The client returns that token with its score. The server awards the payout
 *        and banks the score ONLY if the run is legitimate: the token was minted here, matches the
 *        payer, the game, the session, and the original purchase, and the score is plausible for
 *        the time since the start ({@link ArcadeGame#plausible}).</li>
 *  </ol>
 *
 * Score alone never counts, and a token can't be replayed, reused for another game, or carried
 * across dimensions.
 */
public final class ArcadeNetworking {
   // Purchase outcomes sent to the client.
   public static final int START_OK      = 0;
   public static final int START_FREE    = 1;
   public static final int START_NO_FUNDS = 2;
   /** No live session for this cabinet, or the player is out of reach. */
   public static final int START_INVALID = 3;
   /** Rate-limited — a start request arrived too soon after the last. */
   public static final int START_COOLDOWN = 4;

   /** Minimum gap between run starts per player, ms. */
   private static final long START_COOLDOWN_MS = 750L;

   private static final SecureRandom TOKENS = new SecureRandom();

   private ArcadeNetworking() {}

   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
   }

   /** Wire codec for one leaderboard. */
   private static final StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>> BOARD_CODEC =
         ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(5)).cast();

   // ---- Server -> client -------------------------------------------------------------------

   /** Daily Challenge status — target + beat + streak + bonus. */
   public record DailyPayload(String game, int target, boolean done, int streak, int bonus,
         boolean justCompleted)
         implements CustomPacketPayload {
      public static final Type<DailyPayload> TYPE = new Type<>(id("daily"));
      public static final StreamCodec<RegistryFriendlyByteBuf, DailyPayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.STRING_UTF8, DailyPayload::game,
                  ByteBufCodecs.VAR_INT, DailyPayload::target,
                  ByteBufCodecs.BOOL, DailyPayload::done,
                  ByteBufCodecs.VAR_INT, DailyPayload::streak,
                  ByteBufCodecs.VAR_INT, DailyPayload::bonus,
                  ByteBufCodecs.BOOL, DailyPayload::justCompleted,
                  DailyPayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** Every game's leaderboard for a cabinet, plus the Jackpot pot (for the cabinet GUI). */
   public record OpenArcadePayload(BlockPos pos, List<List<ScoreEntry>> boards, int pot)
         implements CustomPacketPayload {
      public static final Type<OpenArcadePayload> TYPE = new Type<>(id("open_arcade"));
      public static final StreamCodec<RegistryFriendlyByteBuf, OpenArcadePayload> CODEC = StreamCodec
            .composite(BlockPos.STREAM_CODEC, OpenArcadePayload::pos,
                  BOARD_CODEC.apply(ByteBufCodecs.list(16)), OpenArcadePayload::boards,
                  ByteBufCodecs.VAR_INT, OpenArcadePayload::pot,
                  OpenArcadePayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** Purchase result — {@code status} is a START_* code; started runs carry a {@code token}. */
   public record RunStartedPayload(BlockPos pos, String game, int status, long token, int pot)
         implements CustomPacketPayload {
      public static final Type<RunStartedPayload> TYPE = new Type<>(id("run_started"));
      public static final StreamCodec<RegistryFriendlyByteBuf, RunStartedPayload> CODEC = StreamCodec
            .composite(BlockPos.STREAM_CODEC, RunStartedPayload::pos,
                  ByteBufCodecs.stringUtf8(32), RunStartedPayload::game,
                  ByteBufCodecs.VAR_INT, RunStartedPayload::status,
                  ByteBufCodecs.VAR_LONG, RunStartedPayload::token,
                  ByteBufCodecs.VAR_INT, RunStartedPayload::pot,
                  RunStartedPayload::new);
      /** True when the run is cleared to begin (paid with the token, or free on Creative). */
      public boolean ok() { return status == START_OK || status == START_FREE; }
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** Scoreboard refresh after a submission. */
   public record ScoresPayload(BlockPos pos, String game, List<ScoreEntry> scores, int rank,
         boolean accepted, int payout, int jackpotWon, int pot)
         implements CustomPacketPayload {
      public static final Type<ScoresPayload> TYPE = new Type<>(id("scores"));
      public static final StreamCodec<RegistryFriendlyByteBuf, ScoresPayload> CODEC = StreamCodecCompat
            .composite(BlockPos.STREAM_CODEC, ScoresPayload::pos,
                  ByteBufCodecs.stringUtf8(32), ScoresPayload::game,
                  BOARD_CODEC, ScoresPayload::scores,
                  ByteBufCodecs.VAR_INT, ScoresPayload::rank,
                  ByteBufCodecs.BOOL, ScoresPayload::accepted,
                  ByteBufCodecs.VAR_INT, ScoresPayload::payout,
                  ByteBufCodecs.VAR_INT, ScoresPayload::jackpotWon,
                  ByteBufCodecs.VAR_INT, ScoresPayload::pot,
                  ScoresPayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** Jackpot banner for every client; {@code game} is an ArcadeGame id or a trader's own game id. */
   public record JackpotWonPayload(String winner, String game, int amount) implements CustomPacketPayload {
      public static final Type<JackpotWonPayload> TYPE = new Type<>(id("jackpot_won"));
      public static final StreamCodec<RegistryFriendlyByteBuf, JackpotWonPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), JackpotWonPayload::winner,
            ByteBufCodecs.stringUtf8(32), JackpotWonPayload::game,
            ByteBufCodecs.VAR_INT,        JackpotWonPayload::amount,
            JackpotWonPayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   // ---- Client -> server -------------------------------------------------------------------

   /** Buy a run on {@code game}. */
   public record StartRunPayload(BlockPos pos, String game) implements CustomPacketPayload {
      public static final Type<StartRunPayload> TYPE = new Type<>(id("start_run"));
      public static final StreamCodec<RegistryFriendlyByteBuf, StartRunPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StartRunPayload::pos, ByteBufCodecs.stringUtf8(32), StartRunPayload::game,
            StartRunPayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** Score earned, echoing the live run {@code token} from this cabinet. */
   public record SubmitScorePayload(BlockPos pos, String game, int score, long token)
         implements CustomPacketPayload {
      public static final Type<SubmitScorePayload> TYPE = new Type<>(id("submit_score"));
      public static final StreamCodec<RegistryFriendlyByteBuf, SubmitScorePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SubmitScorePayload::pos, ByteBufCodecs.stringUtf8(32), SubmitScorePayload::game,
            ByteBufCodecs.VAR_INT, SubmitScorePayload::score, ByteBufCodecs.VAR_LONG, SubmitScorePayload::token,
            SubmitScorePayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   /** The client walked away / quit mid-run ({@code token}) — void it and free the cabinet. */
   public record ForfeitRunPayload(BlockPos pos, long token) implements CustomPacketPayload {
      public static final Type<ForfeitRunPayload> TYPE = new Type<>(id("forfeit_run"));
      public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitRunPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ForfeitRunPayload::pos, ByteBufCodecs.VAR_LONG, ForfeitRunPayload::token,
            ForfeitRunPayload::new);
      @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
   }

   // ---- Session state ----------------------------------------------------------------------

   /** A paid (or free) run awaiting its score. {@code free} marks Creative: no cost, no jackpot. */
   private record Run(ArcadeGame game, long token, long startMs, boolean free) { }

   /**
    * Per-player online session. {@code lastStartMs} gates start-spam; {@code dimension} + {@code pos}
    * track which machine is in use so it can be freed if the player walks off or quits.
    *
    * <p>Keyed by player alone: a player operates one cabinet at a time.
    */
   private record Session(ResourceKey<Level> dimension, BlockPos pos, long lastStartMs, @Nullable Run run) {
      Session withRun(@Nullable Run run, long lastStartMs) {
         return new Session(dimension, pos, lastStartMs, run);
      }
   }

   private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

   /** Prize tickets a bet paid while its player was offline, handed over when they next join. */
   private static final Map<UUID, Integer> OWED = new ConcurrentHashMap<>();

   public static void register() {
      PayloadTypeRegistry.playS2C().register(OpenArcadePayload.TYPE, OpenArcadePayload.CODEC);
      PayloadTypeRegistry.playS2C().register(RunStartedPayload.TYPE, RunStartedPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(ScoresPayload.TYPE, ScoresPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(JackpotWonPayload.TYPE, JackpotWonPayload.CODEC);
      PayloadTypeRegistry.playS2C().register(DailyPayload.TYPE, DailyPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(StartRunPayload.TYPE, StartRunPayload.CODEC);
      PayloadTypeRegistry.playC2S().register(SubmitScorePayload.TYPE, SubmitScorePayload.CODEC);
      PayloadTypeRegistry.playC2S().register(ForfeitRunPayload.TYPE, ForfeitRunPayload.CODEC);

      ServerPlayNetworking.registerGlobalReceiver(StartRunPayload.TYPE, (payload, context) -> {
         ServerPlayer player = context.player();
         // The handler is moved onto the server thread, so SESSIONS, inventories and saved data
         // are only changed there, one request at a time.
         context.server().execute(() -> handleStart(player, payload));
      });
      ServerPlayNetworking.registerGlobalReceiver(SubmitScorePayload.TYPE, (payload, context) -> {
         ServerPlayer player = context.player();
         context.server().execute(() -> handleSubmit(player, payload));
      });
      ServerPlayNetworking.registerGlobalReceiver(ForfeitRunPayload.TYPE, (payload, context) -> {
         ServerPlayer player = context.player();
         context.server().execute(() -> handleForfeit(player, payload));
      });

      // Disconnect mid-run -> free the cabinet (the live run is forfeited, coins stay
      // spent) and drop the session so it doesn't leak.
      ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
         // The session is removed whatever state it is in, so it never outlives the connection.
         // The cabinet is freed only when a run was live.
         Session session = SESSIONS.remove(handler.player.getUUID());
         if (session != null && session.run() != null) {
            ServerLevel level = server.getLevel(session.dimension());
            if (level != null) {
               // If the level or chunk is gone, the cabinet is not touched and it can stay marked
               // busy.
               withCabinet(level, session.pos(), be -> be.setBusy(false, null));
            }
         }
      });
      ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
         Integer owed = OWED.remove(handler.player.getUUID());
         if (owed != null) giveItems(handler.player, com.example.arcade.ArcadeEconomy.prizeItem(), owed);
      });
   }

   // ---- Server handlers --------------------------------------------------------------------

   /**
    * Open a cabinet for {@code player}: (re)start their online session — freeing the cabinet of any
    * live run on a prior machine and repointing the session — then push every game's boards + the pot.
    */
   public static void openCabinet(ServerPlayer player, BlockPos cabinetPos) {
      // A cabinet someone else is playing is watched instead of opened.
      if (SpectateNetworking.tryWatch(player, cabinetPos)) return;
      ServerLevel level = (ServerLevel) player.level();
      // Carry the cooldown over so re-opening a cabinet doesn't reset the start rate-limit.
      Session prev = SESSIONS.get(player.getUUID());
      // When no session exists yet, a last start of 0 means the first start is never held back by
      // the cooldown.
      long lastStart = prev != null ? prev.lastStartMs() : 0L;
      if (prev != null && prev.run() != null) {
         ServerLevel prevLevel = level.getServer().getLevel(prev.dimension());
         if (prevLevel != null) {
            withCabinet(prevLevel, prev.pos(), be -> be.setBusy(false, null));
         }
      }
      // Any open clears the run and points the session at the new cabinet. A token issued before
      // this open can no longer be submitted or forfeited.
      SESSIONS.put(player.getUUID(), new Session(level.dimension(), cabinetPos.immutable(), lastStart, null));

      ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
      List<List<ScoreEntry>> boards = new ArrayList<>();
      for (ArcadeGame game : ArcadeGame.values()) {
         boards.add(data.top(cabinetPos, game.id()));
      }
      // Refresh the cabinet's display from the same boards and mark it idle.
      withCabinet(level, cabinetPos, be -> { be.syncBoards(boards); be.setBusy(false, null); });
      level.playSound(null, cabinetPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
      sendDaily(player, false);
      ServerPlayNetworking.send(player, new OpenArcadePayload(cabinetPos.immutable(), boards, currentPot(player)));
   }

   /** Push {@code player}'s daily challenge status. {@code justCompleted} toasts the bonus on a fresh clear. */
   public static void sendDaily(ServerPlayer player, boolean justCompleted) {
      if (!ServerPlayNetworking.canSend(player, DailyPayload.TYPE)) return;
      net.minecraft.server.MinecraftServer server = player.level().getServer();
      ArcadeDailySavedData.Status st = ArcadeDailySavedData.get(server).status(server, player.getUUID());
      ServerPlayNetworking.send(player,
            new DailyPayload(st.challenge().game().id(), st.challenge().target(), st.done(), st.streak(),
                  st.bonus(), justCompleted));
   }

   /** If {@code score} beats today's target for {@code game}, pay the bonus + streak once and toast. */
   private static void checkDaily(ServerPlayer player, ArcadeGame game, int score, boolean free) {
      net.minecraft.server.MinecraftServer server = player.level().getServer();
      ArcadeDailySavedData data = ArcadeDailySavedData.get(server);
      ArcadeDailySavedData.Challenge c = ArcadeDailySavedData.challenge(server);
      if (c.game() != game || score < c.target()) return; // different game, or target not yet beaten
      ArcadeDailySavedData.Status done = data.complete(server, player.getUUID());
      if (done == null) return; // already claimed today
      giveItems(player, ArcadeEconomy.prizeItem(), done.bonus());
      player.sendSystemMessage(Component.translatable("minigamesarcade.daily.beaten",
            done.bonus(), done.streak()).withStyle(ChatFormatting.GOLD));
      player.level().playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
            SoundSource.PLAYERS, 0.7f, 1.3f);
      com.example.arcade.ArcadeProgress.onDailyBeaten(player, done.streak(), done.bonus());
      sendDaily(player, true);
   }

   /** The shared Jackpot pot, live. */
   public static int currentPot(ServerPlayer player) {
      return ArcadeJackpotSavedData.get(player.level().getServer()).pot();
   }

   /**
    * True iff {@code pos} is a cabinet in reach and {@code session} is a LIVE session on this
    * server, in this dimension, for the same machine. The session (not the client's word) is the
    * authority; this is the check that gates start and submit.
    */
   private static boolean sessionValid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
      ServerLevel level = (ServerLevel) player.level();
      // The reach limit is 8 blocks, compared as a squared distance (64) to the top-centre of the
      // lower block.
      double reach = 8.0;
      return session != null
            && !player.isSpectator()
            && session.dimension().equals(level.dimension())
            && session.pos().equals(pos)
            && isCabinet(level, pos)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) <= reach * reach;
   }

   private static void handleStart(ServerPlayer player, StartRunPayload payload) {
      BlockPos pos = payload.pos();
      ArcadeGame game = ArcadeGame.byId(payload.game());
      // An unknown game, or a game this block does not run, is dropped with no reply, so the
      // client gets no status back at all.
      if (game == null || !player.level().isLoaded(pos) || !playableAt((ServerLevel) player.level(), pos, game)) return;

      Session session = SESSIONS.get(player.getUUID());
      // When the session is missing or does not match, the reply is sent before the cooldown or
      // payment is looked at, so nothing is charged.
      if (!sessionValid(player, session, pos)) {
         sendStart(player, payload, ArcadeNetworking.START_INVALID, 0L);
         return;
      }
      // Rate-limit start requests.
      long now = System.currentTimeMillis();
      // With a 750 ms gap, a start at 1000 followed by a request at 1600 is refused, because 600 <
      // 750. A request at 1750 or later passes.
      if (now - session.lastStartMs() < START_COOLDOWN_MS) {
         sendStart(player, payload, ArcadeNetworking.START_COOLDOWN, 0L);
         return;
      }

      // Creative plays free. The run still gets a token and is plausibility-checked at submit.
      boolean free = player.hasInfiniteMaterials();
      // For non-Creative players the payment comes before the token is minted. If it fails, the
      // session and cabinet stay as they were.
      if (!free && !pay(player, game.cost())) {
         sendStart(player, payload, ArcadeNetworking.START_NO_FUNDS, 0L);
         return;
      }

      long token;
      // Zero is what every rejected start sends as its token, and submit refuses a zero token, so
      // a live run must never be given zero.
      do { token = TOKENS.nextLong(); } while (token == 0L); // 0 is the reserved "no run" marker
      // The cooldown stamp moves only when a run actually starts; rejected, invalid or
      // unaffordable requests leave it unchanged, so they do not push the next start further away.
      SESSIONS.put(player.getUUID(), session.withRun(new Run(game, token, now, free), now));
      onRunPaid(player, game, free);
      // Let spectators follow this run.
      SpectateNetworking.onRunStarted(player, game.id());
      withCabinet(player.serverLevel(), pos, be -> be.setBusy(true, game));
      player.level().playSound(player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.7f);
      sendStart(player, payload, free ? ArcadeNetworking.START_FREE : ArcadeNetworking.START_OK, token);
   }

   /** Take {@code cost} play tokens from the player, or false (taking nothing) if they can't afford it. */
   private static boolean pay(ServerPlayer player, int cost) {
      Item token = ArcadeEconomy.playItem();
      int have = countItems(player, token);
      // takeItems may mark up play tokens through MachineOwners. This check is on the base cost
      // only, so takeItems can still refuse; its result is what decides.
      if (have >= cost) return takeItems(player, token, cost);
      return false;
   }

   /** Register a paid run — fill the jackpot (skipped for free runs) and count it. */
   private static void onRunPaid(ServerPlayer player, ArcadeGame game, boolean free) {
      if (!free) {
         // The pot grows by twice the base cost. A 3-token game adds 6, whatever markup was
         // actually charged.
         ArcadeJackpotSavedData.get(player.level().getServer()).add(game.cost() * 2);
      }
      ArcadeProgress.onRunPaid(player, game, free);
   }

   private static void sendStart(ServerPlayer player, StartRunPayload payload, int status, long token) {
      ServerPlayNetworking.send(player,
            new RunStartedPayload(payload.pos(), payload.game(), status, token, currentPot(player)));
   }

   /** Client quit mid-run — void it and un-busy the cabinet (tokens already spent). */
   private static void handleForfeit(ServerPlayer player, ForfeitRunPayload payload) {
      Session session = SESSIONS.get(player.getUUID());
      // Only the live token may forfeit. A stale or guessed token, or one sent when no run is
      // live, is ignored and the cabinet stays busy.
      if (session == null || session.run() == null || session.run().token() != payload.token()) return;
      // The cooldown stamp is kept, so forfeiting and starting again immediately stays
      // rate-limited.
      SESSIONS.put(player.getUUID(), session.withRun(null, session.lastStartMs()));
      withCabinet(player.serverLevel(), session.pos(), be -> be.setBusy(false, null));
      SpectateNetworking.onRunVoid(player);
   }

   private static void handleSubmit(ServerPlayer player, SubmitScorePayload payload) {
      ServerLevel level = (ServerLevel) player.level();
      BlockPos pos = payload.pos();
      long now = System.currentTimeMillis();
      ArcadeGame game = ArcadeGame.byId(payload.game());
      if (game == null) return;
      ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);

      // Everything must check out: a live session for THIS machine in this dimension and in reach.
      Session session = SESSIONS.get(player.getUUID());
      // Even a failed check still replies with the current board. The client is told "not
      // accepted" rather than being left waiting.
      if (!sessionValid(player, session, pos)) {
         reply(player, pos, game, data, -1, false, 0, 0); // nothing banked, no payout
         return;
      }
      Run run = session.run();
      // Exclusive: must be a token we minted, for THIS game, matching the purchase. A duplicate,
      // stale, cross-game, or never-bought token fails the match and is rejected outright.
      if (run == null || payload.token() == 0L || run.token() != payload.token() || run.game() != game) {
         reply(player, pos, game, data, -1, false, 0, 0);
         return;
      }
      // The run is cleared before the plausibility check, so an implausible score still spends the
      // token: it cannot be resubmitted with a smaller score.
      SESSIONS.put(player.getUUID(), session.withRun(null, session.lastStartMs())); // spend the token + free the cabinet
      withCabinet(level, pos, be -> be.setBusy(false, null));

      int score = payload.score();
      // The elapsed time is measured on the server from the start stamp, so the client has no say
      // in the time the plausibility check uses.
      long elapsed = now - run.startMs();
      if (!game.plausible(score, elapsed)) {
         MiniGamesArcade.LOGGER.warn("Rejected implausible {} score {} from {} after {} ms",
               game.id(), score, player.getName().getString(), elapsed);
         SpectateNetworking.onRunVoid(player); // cheat path: the seat frees
         reply(player, pos, game, data, -1, false, 0, 0); // nothing earned
         return;
      }
      // A legit finish frees the seat for the next watcher, even with a score of 0.
      SpectateNetworking.onRunFinished(player, score);

      // Accepted: bank the score (only positive scores rank).
      int rank = score > 0 ? data.submit(pos, game.id(), player.getName().getString(), score) : -1;
      if (rank == 0) withCabinet(level, pos, be -> be.setTop(game, player.getName().getString(), score));
      // Free runs are paid out like any other.
      if (run.free()) {}
      int payout = game.payoutFor(score);
      // Midas Touch: gold machines pay double.
      if (level.getBlockState(pos).getBlock() instanceof com.example.block.GoldenCabinetBlock) {
         payout *= 2;
         com.example.arcade.ArcadeProgress.award(player, "midas_touch", "played");
      }
      if (payout > 0) {
         // Any hype bonus is added on top inside giveTickets. The payout sent back in the reply
         // does not include it.
         giveTickets(player, payout);
         level.playSound(player, pos, payout >= 8 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.2f);
      }

      // Bear Snip: a score of 100 or more wins a giant plush.
      if (game == ArcadeGame.BEAR_SNIP && score >= 100) {
         awardGiantBear(player, pos);
      }

      // Every accepted run goes to the global leaderboard.
      ArcadeGlobalScoresSavedData.get(level.getServer()).submit(
            game.id(), player.getName().getString(), score, player.level());

      // Jackpot, bonuses and achievements off the finished run (after payouts/bear award).
      int jackpot = onRunFinished(player, pos, game, score, rank, payout, run.free());

      // Re-read after the update so the acknowledgment reflects the just-recorded score on new bests.
      reply(player, pos, game, data, rank, true, payout, jackpot);
      // The daily check comes after the reply, so the daily toast reaches the client after the
      // score screen.
      checkDaily(player, game, score, run.free());
   }

   /**
   * Award the Bear Snip trophy — {@code giant_bear_plush}, or {@code giant_panda_plush} if this
   * machine is in panda mode — then re-roll the machine's panda mode.
   */
   private static void awardGiantBear(ServerPlayer player, BlockPos pos) {
      ServerLevel level = (ServerLevel) player.level();
      BlockState state = level.getBlockState(pos);
      boolean panda = state.hasProperty(BearSnipMachineBlock.PANDA) && state.getValue(BearSnipMachineBlock.PANDA);

      // Into the inventory, or dropped at the player if it's full.
      giveStack(player, new ItemStack(panda ? ModBlocks.GIANT_PANDA_PLUSH : ModBlocks.GIANT_BEAR_PLUSH));
      level.playSound(null, pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1.0f, 1.0f);
      if (panda) {
         level.playSound(null, pos, SoundEvents.PANDA_AMBIENT, SoundSource.BLOCKS, 1.0f, 1.0f);
         com.example.arcade.ArcadeProgress.award(player, "pandamonium", "panda");
      }

      // Heart burst over the machine + server-wide broadcast.
      level.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 1.6,
            pos.getZ() + 0.5, 12, 0.5, 0.5, 0.5, 0.0);
      net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
            panda ? "minigamesarcade.bear_snip.won_broadcast_panda" : "minigamesarcade.bear_snip.won_broadcast",
            net.minecraft.network.chat.Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA)
      ).withStyle(ChatFormatting.GOLD);
      level.getServer().getPlayerList().broadcastSystemMessage(msg, false);

      // Re-roll panda mode for the next win (25% panda), on both halves of the machine.
      if (state.hasProperty(BearSnipMachineBlock.PANDA)) {
         // About one win in four switches the machine to panda mode. The lower and upper halves
         // are given the same value.
         boolean next = level.getRandom().nextFloat() < 0.25f;
         level.setBlock(pos, state.setValue(BearSnipMachineBlock.PANDA, next), Block.UPDATE_ALL);
         BlockState upper = level.getBlockState(pos.above());
         // The upper half is updated only if it is still the same block, so a broken or missing
         // top is left alone.
         if (upper.is(state.getBlock())) {
            level.setBlock(pos.above(), upper.setValue(BearSnipMachineBlock.PANDA, next), Block.UPDATE_ALL);
         }
      }
   }

   /** After a finished run: award the shared jackpot on a top-tier shot, then unlock achievements. */
   private static int onRunFinished(ServerPlayer player, BlockPos pos, ArcadeGame game, int score, int rank, int payout, boolean free) {
      // A top-tier score, or a 1-in-400 lucky roll on any scoring run, claims the jackpot.
      // Free runs (Creative) never win it.
      int won = 0;
      // Creative runs and non-scoring runs skip the roll entirely. The 1-in-400 draw uses the same
      // SecureRandom as the run tokens.
      if (score > 0 && !free) {
         boolean topTier = game.isJackpot(game.tierIndex(score));
         boolean lucky = TOKENS.nextInt(400) == 0;
         if (topTier || lucky) {
            com.example.arcade.ArcadeJackpotSavedData jp = com.example.arcade.ArcadeJackpotSavedData.get(player.level().getServer());
            // claim may return 0 when the pot is empty. The prize and announcement still go ahead
            // with that amount.
            won = jp.claim(player.getName().getString());
            giveItems(player, com.example.arcade.ArcadeEconomy.prizeItem(), won);
            announceJackpot(player, game, won);
         }
      }
      // Gamba bonus for a jackpot win, or else for a top-tier score.
      if (score > 0) {
         // Only one Gamba bonus is given: a jackpot win takes precedence over the top-tier bonus.
         if (won > 0) GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, free, net.minecraft.network.chat.Component.translatable(game.titleKey()));
         else if (game.isJackpot(game.tierIndex(score))) GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, free, net.minecraft.network.chat.Component.translatable(game.titleKey()));
      }
      com.example.arcade.ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, won, free);
      return won;
   }

   /** Global announcement of a jackpot win on an ArcadeGame. */
   private static void announceJackpot(ServerPlayer player, ArcadeGame game, int amount) {
      announceJackpot(player, game.id(), game.titleKey(), amount);
   }

   /** Global toast for any Jackpot win — machine cabinet or gamba kiosk (the trader passes its own titleKey). */
   private static void announceJackpot(ServerPlayer player, String gameId, String titleKey, int amount) {
      net.minecraft.server.MinecraftServer server = player.level().getServer();
      net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
            "minigamesarcade.jackpot.broadcast",
            net.minecraft.network.chat.Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA),
            net.minecraft.network.chat.Component.literal(String.valueOf(amount)).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD),
            net.minecraft.network.chat.Component.translatable(titleKey).withStyle(ChatFormatting.LIGHT_PURPLE)
      ).withStyle(ChatFormatting.GOLD);
      // Chat message for every player, plus a banner packet for clients that can receive it.
      server.getPlayerList().broadcastSystemMessage(msg, false);
      com.example.network.ArcadeNetworking.JackpotWonPayload wonPayload =
            new com.example.network.ArcadeNetworking.JackpotWonPayload(
                  player.getName().getString(), gameId, amount);
      for (ServerPlayer other : server.getPlayerList().getPlayers()) {
         if (ServerPlayNetworking.canSend(other, com.example.network.ArcadeNetworking.JackpotWonPayload.TYPE)) {
            ServerPlayNetworking.send(other, wonPayload);
         }
      }
      // satisfying jingle for the winner
      player.level().playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0f, 1.0f);
   }

   // ---- Public economy endpoints -----------------------------------------------------------

   /** Charge {@code cost} play tokens. False with nothing taken if the player can't afford it. */
   public static boolean payPlay(ServerPlayer player, int cost) { return pay(player, cost); }

   /** Register one paid run on {@code game} — fills the jackpot and counts the play, like a cabinet. */
   public static void recordPaidRun(ServerPlayer player, ArcadeGame game, boolean free) {
      onRunPaid(player, game, free);
   }

   /** Claim the shared jackpot pot for a win on {@code gameId} and hand over the prize. Returns the amount won (0 = no win). */
   public static int claimJackpot(ServerPlayer player, String gameId, String titleKey) {
      com.example.arcade.ArcadeJackpotSavedData jp = com.example.arcade.ArcadeJackpotSavedData.get(player.level().getServer());
      int won = jp.claim(player.getName().getString());
      if (won > 0) {
         giveItems(player, com.example.arcade.ArcadeEconomy.prizeItem(), won);
         announceJackpot(player, gameId, titleKey, won);
         player.awardStat(ArcadeProgress.JACKPOTS_WON);
         com.example.arcade.ArcadeProgress.award(player, "jackpot", "won");
      }
      return won;
   }

   /** Claim the shared jackpot pot for a win on an ArcadeGame. Returns the amount won (0 = no win). */
   public static int claimJackpot(ServerPlayer player, ArcadeGame game) {
      com.example.arcade.ArcadeJackpotSavedData jp = com.example.arcade.ArcadeJackpotSavedData.get(player.level().getServer());
      int won = jp.claim(player.getName().getString());
      if (won > 0) {
         giveItems(player, com.example.arcade.ArcadeEconomy.prizeItem(), won);
         announceJackpot(player, game, won);
      }
      return won;
   }

   /**
    * Bank the score and progress of a round settled elsewhere; the caller already paid
    * {@code payout} and {@code jackpot}.
    *
    * @return the leaderboard rank, or -1 if the score wasn't banked
    */
   public static int finishExternalRun(ServerPlayer player, BlockPos pos, ArcadeGame game, int score,
         int payout, int jackpot, boolean free) {
      ServerLevel level = (ServerLevel) player.level();
      String name = player.getName().getString();
      // For external rounds the cabinet display is updated only on a real lower-half cabinet. The
      // global board also skips scores of zero or below, unlike handleSubmit.
      int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(pos, game.id(), name, score) : -1;
      if (rank == 0 && isCabinet(level, pos)) {
         withCabinet(level, pos, be -> be.setTop(game, name, score));
      }
      if (score > 0) {
         ArcadeGlobalScoresSavedData.get(level.getServer()).submit(game.id(), name, score, level);
      }
      // Achievements for the finished round.
      com.example.arcade.ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, jackpot, free);
      // The daily challenge counts these rounds too.
      checkDaily(player, game, score, free);
      return rank;
   }

   /** The ticket balance a player can pay with: loose prize tickets, plus the ticket value of
    * every {@link com.example.item.TicketVoucherItem} they carry. */
   public static int ticketBalance(ServerPlayer player) {
      net.minecraft.world.entity.player.Inventory inv = player.getInventory();
      // The total is kept as a long, because voucher value times count can go past an int. It is
      // then clamped to Integer.MAX_VALUE.
      long total = 0;
      for (int i = 0; i < inv.getContainerSize(); i++) {
         ItemStack s = inv.getItem(i);
         if (s.is(com.example.arcade.ArcadeEconomy.prizeItem())) {
            total += s.getCount();
         } else if (s.is(ModItems.TICKET_VOUCHER)) {
            total += (long) com.example.item.TicketVoucherItem.amount(s) * s.getCount();
         }
      }
      return (int) Math.min(Integer.MAX_VALUE, total);
   }

   /**
    * Consume {@code price} tickets of balance: loose tickets first, then vouchers, smallest first.
    * A voucher worth more than what is still owed is replaced by a voucher for the change.
    */
   public static boolean takeTickets(ServerPlayer player, int price) {
      if (price <= 0) return true;
      // The balance check makes sure the loop below can always cover the price, as long as the
      // inventory does not change in between.
      if (ticketBalance(player) < price) return false;
      int loose = countItems(player, com.example.arcade.ArcadeEconomy.prizeItem());
      int fromLoose = Math.min(loose, price);
      // Loose tickets count as one ticket each, so loose and price never go above MAX, and taking
      // min(loose, price) of them cannot fail.
      takeItems(player, com.example.arcade.ArcadeEconomy.prizeItem(), fromLoose);
      int left = price - fromLoose;
      net.minecraft.world.entity.player.Inventory inv = player.getInventory();
      while (left > 0) {
         int best = -1;
         int bestVal = Integer.MAX_VALUE;
         for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(ModItems.TICKET_VOUCHER)) continue;
            int v = com.example.item.TicketVoucherItem.amount(s);
            // Vouchers worth 0 or less are skipped. The cheapest remaining voucher is used first,
            // one item from its stack per pass.
            if (v > 0 && v < bestVal) { best = i; bestVal = v; }
         }
         if (best < 0) break; // no vouchers left
         inv.getItem(best).shrink(1);
         // For example, 3 left to pay against a 10-ticket voucher: one voucher is used up and a
         // new voucher worth 7 is handed back.
         if (bestVal > left) {
            // price ends mid-voucher: hand back the change as a new voucher
            giveStack(player, com.example.item.TicketVoucherItem.of(
                  ModItems.TICKET_VOUCHER, bestVal - left));
            left = 0;
         } else {
            left -= bestVal;
         }
      }
      inv.setChanged();
      return true;
   }

   /** How many {@code item} the player carries. */
   public static int countItems(ServerPlayer player, Item item) {
      net.minecraft.world.entity.player.Inventory inv = player.getInventory();
      int have = 0;
      for (int i = 0; i < inv.getContainerSize(); i++) {
         ItemStack s = inv.getItem(i);
         if (s.is(item)) have += s.getCount();
      }
      return have;
   }

   /** Consume {@code count} of {@code item} across the inventory. False (taking nothing) if short. */
   public static boolean takeItems(ServerPlayer player, Item item, int count) {
      if (count <= 0) return true;
      // Play tokens are priced through MachineOwners.
      boolean play = item == com.example.arcade.ArcadeEconomy.playItem();
      int base = count;
      // For play tokens the count becomes the MachineOwners price. Everything from here on,
      // including the availability check, uses that marked-up figure.
      if (play) count = com.example.arcade.MachineOwners.price(player, base);
      if (countItems(player, item) < count) {
         // The player could afford the base price but not the marked-up one: tell them the price.
         if (count > base && countItems(player, item) >= base) com.example.arcade.MachineOwners.tooDear(player, count);
         return false;
      }
      // Record the play-token spend with MachineOwners.
      if (play) com.example.arcade.MachineOwners.onSpent(player, base, count);
      net.minecraft.world.entity.player.Inventory inv = player.getInventory();
      int left = count;
      for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
         ItemStack s = inv.getItem(i);
         if (s.is(item)) {
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
         }
      }
      inv.setChanged();
      return true;
   }

   /** Keep prize tickets for a player who is offline, to be given on their next join. */
   public static void owe(UUID player, int tickets) {
      if (tickets > 0) OWED.merge(player, tickets, Integer::sum);
   }

   /**
    * Pay out {@code tickets} as prize items (chunked to the prize's max stack), plus any hype
    * bonus. Returns the bonus added on top, in tickets.
    */
   public static int giveTickets(ServerPlayer player, int tickets) {
      if (tickets <= 0) return 0;
      int hype = hypeBonus(player, tickets);
      giveItems(player, com.example.arcade.ArcadeEconomy.prizeItem(), tickets + hype);
      return hype;
   }

   /** Work out the party-mode hype bonus for a payout of {@code tickets}, count it in the stats and
    * tell the player. Returns the bonus in tickets; the items themselves are not given here. */
   public static int hypeBonus(ServerPlayer player, int tickets) {
      int hype = com.example.arcade.PartyMode.bonus(player, tickets);
      if (hype > 0) {
         player.awardStat(ArcadeProgress.TICKETS_WON, hype);
         player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
               "minigamesarcade.jukebox.hype_bonus", hype)
               .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
      }
      return hype;
   }

   /** Refund unplayed tokens; {@link com.example.arcade.MachineOwners#refund} decides how many come
    * back. Returns that number. */
   public static int refundTokens(ServerPlayer player, int tokens) {
      if (tokens <= 0) return 0;
      int back = com.example.arcade.MachineOwners.refund(player, tokens);
      giveItems(player, com.example.arcade.ArcadeEconomy.playItem(), back);
      return back;
   }

   /** Drop/add {@code count} of {@code item}, splitting into max-stack chunks. */
   public static void giveItems(ServerPlayer player, Item item, int count) {
      int left = count;
      // The stack size is at least 1, so the loop always moves forward even for an item with a
      // zero maximum stack.
      int max = Math.max(1, item.getDefaultMaxStackSize());
      while (left > 0) {
         int n = Math.min(left, max);
         left -= n;
         giveStack(player, new ItemStack(item, n));
      }
   }

   /** Hand a prebuilt stack to the player: add to inventory, and drop the overflow. */
   public static void giveStack(ServerPlayer player, ItemStack stack) {
      // add() shrinks the stack by however much it stored, so what is left afterwards is exactly
      // the overflow to drop.
      player.getInventory().add(stack);
      if (!stack.isEmpty()) player.drop(stack, false);
      player.getInventory().setChanged();
   }

   // ---- Helpers ----------------------------------------------------------------------------

   public static void withCabinet(ServerLevel level, BlockPos pos, java.util.function.Consumer<ArcadeCabinetBlockEntity> action) {
      // An unloaded position is skipped so the call does not force the chunk to load; in that case
      // the action simply does not run.
      if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity be) {
         action.accept(be);
      }
   }

   /** Dedicated cabinets run only their own game; any other block runs the games meant for cabinets. */
   public static boolean playableAt(ServerLevel level, BlockPos pos, ArcadeGame game) {
      net.minecraft.world.level.block.Block block = level.getBlockState(pos).getBlock();
      // Dedicated machines are checked before the generic cabinet rule, so they accept only their
      // own game even if another game is marked onCabinet.
      if (block instanceof BlockSlayerCabinetBlock) return game == ArcadeGame.BLOCK_SLAYER;
      if (block instanceof BearSnipMachineBlock) return game == ArcadeGame.BEAR_SNIP;
      if (block instanceof BeelineCabinetBlock) return game == ArcadeGame.BEELINE;
      return game.onCabinet();
   }

   public static boolean isCabinet(ServerLevel level, BlockPos pos) {
      net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
      // Only the lower half counts as a cabinet, because sessions, boards and busy state are all
      // keyed to that position.
      return state.getBlock() instanceof ArcadeCabinetBlock && state.getValue(ArcadeCabinetBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER;
   }

   /** True if the player is close enough to interact with the cabinet. */
   public static boolean inReach(ServerPlayer player, BlockPos pos) {
      double reach = 8.0;
      return !player.isSpectator()
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= reach * reach;
   }

   private static void reply(ServerPlayer player, BlockPos pos, ArcadeGame game, ArcadeScoresSavedData data,
         int rank, boolean accepted, int payout, int jackpotWon) {
      ServerPlayNetworking.send(player,
            new ScoresPayload(pos, game.id(), data.top(pos, game.id()), rank, accepted, payout,
                  jackpotWon, currentPot(player)));
   }
}
