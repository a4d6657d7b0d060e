/*
 * Runs a timed multiple-choice quiz on the server, keeping one run per player in QUIZZES keyed by
 * UUID. Client actions arrive as ActionPayload and are moved onto the server thread, where act
 * checks them against the stored run before calling start, answer, next or finish. A run goes
 * start, then next (QuestionPayload), answer (RevealPayload), next, and so on until next runs past
 * the last question or the player leaves, when finish pays tickets, records the score and sends
 * EndPayload. The per-tick check times out unanswered questions and ends runs whose player has
 * walked away or changed dimension.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.QuizQuestions;
import com.example.arcade.ScoreEntry;
import com.example.block.QuizMachineBlock;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;

/**
 * Quiz machine ({@code minigamesarcade:quiz_machine}): up to ten random trivia questions, 15 seconds
 * each, multiple choice. Points depend on the time left and the current streak; tickets scale with
 * the total score. Perfect runs of ten questions also unlock the quiz_whiz achievement. Answers
 * after the time limit count as wrong.
 */
public final class QuizNetworking {
    /** S2C: open the quiz screen (top-5 included). */
    public record OpenPayload(BlockPos pos, List<ScoreEntry> top) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("quiz_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, OpenPayload::pos,
                        ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(5)), OpenPayload::top,
                        OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Wire values for ActionPayload.action; act ignores any other value.
     */
    public static final int ACTION_START = 0;   // pos
    public static final int ACTION_ANSWER = 1;  // pos, question (number), choice
    public static final int ACTION_NEXT = 2;    // pos (continue after the reveal)
    public static final int ACTION_LEAVE = 3;   // pos (finish early and cash in)

    /** C2S: quiz action. */
    public record ActionPayload(BlockPos pos, int action, int question,
                                int choice) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(id("quiz_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ActionPayload::pos,
                        ByteBufCodecs.VAR_INT, ActionPayload::action,
                        ByteBufCodecs.VAR_INT, ActionPayload::question,
                        ByteBufCodecs.VAR_INT, ActionPayload::choice,
                        ActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S2C: a question to answer (answer texts pre-shuffled server-side). */
    public record QuestionPayload(BlockPos pos, int number, int total, String text,
                                  List<String> answers, int score, int streak) implements CustomPacketPayload {
        public static final Type<QuestionPayload> TYPE = new Type<>(id("quiz_question"));
        /**
         * The codec caps question text at 800 characters and the answer list at four strings of up
         * to 240 characters, so question data must fit those limits to be sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestionPayload> CODEC =
                StreamCodecCompat.composite(
                        BlockPos.STREAM_CODEC, QuestionPayload::pos,
                        ByteBufCodecs.VAR_INT, QuestionPayload::number,
                        ByteBufCodecs.VAR_INT, QuestionPayload::total,
                        ByteBufCodecs.stringUtf8(800), QuestionPayload::text,
                        ByteBufCodecs.stringUtf8(240).apply(ByteBufCodecs.list(4)), QuestionPayload::answers,
                        ByteBufCodecs.VAR_INT, QuestionPayload::score,
                        ByteBufCodecs.VAR_INT, QuestionPayload::streak,
                        QuestionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S2C: the reveal after an answer (or timeout). */
    public record RevealPayload(BlockPos pos, int number, int chosen, int correct, int points, int score,
                                int streak) implements CustomPacketPayload {
        public static final Type<RevealPayload> TYPE = new Type<>(id("quiz_reveal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RevealPayload> CODEC =
                StreamCodecCompat.composite(
                        BlockPos.STREAM_CODEC, RevealPayload::pos,
                        ByteBufCodecs.VAR_INT, RevealPayload::number,
                        ByteBufCodecs.INT, RevealPayload::chosen,   // -1 = timed out
                        ByteBufCodecs.VAR_INT, RevealPayload::correct,
                        ByteBufCodecs.VAR_INT, RevealPayload::points,
                        ByteBufCodecs.VAR_INT, RevealPayload::score,
                        ByteBufCodecs.VAR_INT, RevealPayload::streak,
                        RevealPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S2C: the run is over (status: 0 done, 1 no funds, 2 no questions). */
    public record EndPayload(BlockPos pos, int status, int score, int right, int total, int tickets, int rank,
                             List<ScoreEntry> top) implements CustomPacketPayload {
        public static final Type<EndPayload> TYPE = new Type<>(id("quiz_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC =
                StreamCodecCompat.composite(
                        BlockPos.STREAM_CODEC, EndPayload::pos,
                        ByteBufCodecs.VAR_INT, EndPayload::status,
                        ByteBufCodecs.VAR_INT, EndPayload::score,
                        ByteBufCodecs.VAR_INT, EndPayload::right,
                        ByteBufCodecs.VAR_INT, EndPayload::total,
                        ByteBufCodecs.VAR_INT, EndPayload::tickets,
                        ByteBufCodecs.INT, EndPayload::rank, // -1 = not ranked
                        ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(5)), EndPayload::top,
                        EndPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Values for EndPayload.status, matching the status list in the payload's doc comment.
     */
    public static final int END_DONE = 0;
    public static final int END_NO_FUNDS = 1;
    public static final int END_NO_QUESTIONS = 2;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Mutable state of one player's run; only the handlers in this class read or change it.
     */
    private static final class Quiz {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final List<QuizQuestions.Question> questions;
        /**
         * Index of the current question; starts at -1 so the first next() call moves it to 0, and
         * the tick check skips runs with no question asked yet.
         */
        int number = -1;
        /**
         * Position of the right answer in the shuffled list last sent, not in the question data.
         */
        int correct;
        /**
         * Wall-clock time the current question was sent; both answer() and tick() measure the
         * deadline from it.
         */
        long askedMs;
        /**
         * True between an answer or timeout and the following next(); it blocks a second answer
         * and is required before NEXT is accepted.
         */
        boolean answered;
        int score;
        int right;
        int streak;

        Quiz(ResourceKey<Level> dimension, BlockPos pos, boolean free, List<QuizQuestions.Question> questions) {
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.questions = questions;
        }
    }

    /**
     * The action receiver and the disconnect handler both go through server.execute and tick runs
     * on the server tick, so those accesses share the server thread and this plain HashMap has no
     * locking.
     */
    private static final Map<UUID, Quiz> QUIZZES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private QuizNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(QuestionPayload.TYPE, QuestionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RevealPayload.TYPE, RevealPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ActionPayload.TYPE, ActionPayload.CODEC);

        // The receiver may run off the server thread, so the work is handed to the server before
        // any game state or QUIZZES is touched.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (p, ctx) ->
                ctx.server().execute(() -> act(ctx.player(), p)));
        ServerTickEvents.END_SERVER_TICK.register(QuizNetworking::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() ->
                QUIZZES.remove(handler.player.getUUID()))); // a disconnect drops the run without payout
        QuizQuestions.register();
    }

    /**
     * Ends and pays out any run still open for this player, then sends the open screen with the
     * machine's stored top scores; it does not start a run itself.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Quiz old = QUIZZES.get(player.getUUID());
        if (old != null) {
            finish(player, old); // end a run that is still in progress
        }
        ServerLevel level = player.serverLevel();
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.4F);
        // Stored as an immutable copy because the payload keeps the position after this call
        // returns.
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable(),
                ArcadeScoresSavedData.get(level).top(pos, "quiz_machine")));
    }

    /**
     * Requires a loaded chunk, a quiz machine at the position and the player within reach; only
     * ACTION_START uses it.
     */
    private static boolean valid(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        return level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof QuizMachineBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    /**
     * Every branch checks the stored run first, so a stale or repeated packet does nothing; e.g.
     * an ANSWER for question 3 arriving after the run moved to question 4 is dropped.
     */
    private static void act(ServerPlayer player, ActionPayload p) {
        Quiz quiz = QUIZZES.get(player.getUUID());
        switch (p.action()) {
            case ACTION_START -> {
                // A second START while a run exists is ignored; the player must finish or leave
                // first.
                if (quiz == null && valid(player, p.pos())) {
                    start(player, p.pos().immutable());
                }
            }
            case ACTION_ANSWER -> {
                if (quiz != null && quiz.pos.equals(p.pos()) && !quiz.answered
                        && p.question() == quiz.number) {
                    answer(player, quiz, p.choice());
                }
            }
            case ACTION_NEXT -> {
                if (quiz != null && quiz.pos.equals(p.pos()) && quiz.answered) {
                    next(player, quiz);
                }
            }
            case ACTION_LEAVE -> {
                if (quiz != null && quiz.pos.equals(p.pos())) {
                    finish(player, quiz);
                }
            }
            default -> { }
        }
    }

    /**
     * Copies the question list because Collections.shuffle reorders the list in place.
     */
    private static void start(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        List<QuizQuestions.Question> pool = new ArrayList<>(QuizQuestions.all());
        if (pool.isEmpty()) { // no questions loaded
            ServerPlayNetworking.send(player, new EndPayload(pos, END_NO_QUESTIONS, 0, 0, 0, 0, -1, List.of()));
            return;
        }
        // Players with infinite materials (such as creative mode) play without paying and without
        // feeding the jackpot.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.QUIZ_COST)) {
            ServerPlayNetworking.send(player, new EndPayload(pos, END_NO_FUNDS, 0, 0, 0, 0, -1, List.of()));
            return;
        }
        Collections.shuffle(pool, RANDOM);
        // Takes at most QUIZ_QUESTIONS; a pool of 6 gives a 6-question run, which finish() then
        // never counts as perfect for the achievement.
        List<QuizQuestions.Question> picked =
                List.copyOf(pool.subList(0, Math.min(ArcadeEconomy.QUIZ_QUESTIONS, pool.size())));
        Quiz quiz = new Quiz(level.dimension(), pos, free, picked);
        // The run is stored before next() so the first question is asked against the registered
        // state.
        QUIZZES.put(player.getUUID(), quiz);
        if (!free) {
            ArcadeJackpotSavedData.get(level.getServer()).add(2); // paid runs feed the jackpot
        }
        ArcadeProgress.onMachinePlayed(player, 1, free, "quiz_machine");
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.5F);
        next(player, quiz);
    }

    /**
     * Moves to the next index first; once it reaches the list size the run ends instead of sending
     * a question.
     */
    private static void next(ServerPlayer player, Quiz quiz) {
        quiz.number++;
        if (quiz.number >= quiz.questions.size()) {
            finish(player, quiz);
            return;
        }
        QuizQuestions.Question q = quiz.questions.get(quiz.number);
        // Shuffle the answers (the correct one sits at index 0 in the data).
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < q.answers().size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            shown.add(q.answers().get(order.get(i)));
            if (order.get(i) == 0) {
                quiz.correct = i;
            }
        }
        quiz.answered = false;
        // Set only after the question is built, just before sending, so the clock starts when the
        // question goes out.
        quiz.askedMs = System.currentTimeMillis();
        ServerPlayNetworking.send(player, new QuestionPayload(quiz.pos, quiz.number, quiz.questions.size(),
                q.text(), shown, quiz.score, quiz.streak));
    }

    /**
     * left is the time still remaining in ms and turns negative past the limit; with a grace of G,
     * an answer G/2 ms late gives left = -G/2, which is still in time, while one 2G late is not.
     */
    private static void answer(ServerPlayer player, Quiz quiz, int choice) {
        quiz.answered = true;
        long left = quiz.askedMs + ArcadeEconomy.QUIZ_ANSWER_MS - System.currentTimeMillis();
        boolean inTime = left > -ArcadeEconomy.QUIZ_GRACE_MS; // small network-lag forgiveness
        int points = 0;
        ServerLevel level = player.serverLevel();
        // A timeout calls this with choice -1, which never equals correct because correct is
        // always a list index, so it always takes the wrong branch and resets the streak.
        if (inTime && choice == quiz.correct) {
            quiz.streak++;
            quiz.right++;
            // Points come from the remaining time and the streak after it was increased, so the
            // first right answer already counts as streak 1.
            points = ArcadeEconomy.quizPoints(left, quiz.streak);
            quiz.score += points;
            // Pitch rises 0.08 per streak step and stops at 8, giving at most 1.64.
            level.playSound(null, quiz.pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F + 0.08F * Math.min(8, quiz.streak));
        } else {
            quiz.streak = 0;
            level.playSound(null, quiz.pos, SoundEvents.NOTE_BLOCK_BASS.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 0.6F);
        }
        // A late answer is reported as chosen -1 even when the client sent a real choice, so the
        // client shows it as a timeout.
        ServerPlayNetworking.send(player, new RevealPayload(quiz.pos, quiz.number,
                inTime ? choice : -1, quiz.correct, points, quiz.score, quiz.streak));
    }

    /**
     * Iterates over a copy of the entries because finish() and the null-player branch remove from
     * QUIZZES during the loop.
     */
    private static void tick(MinecraftServer server) {
        if (QUIZZES.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Quiz> e : new ArrayList<>(QUIZZES.entrySet())) {
            Quiz quiz = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A player no longer on the server loses the run without a payout.
            if (player == null) {
                QUIZZES.remove(e.getKey());
                continue;
            }
            // Away means another dimension or more than 8 blocks from the block centre; squared
            // distance is compared with 64 to avoid a square root.
            boolean away = !player.level().dimension().equals(quiz.dimension)
                    || player.distanceToSqr(quiz.pos.getX() + 0.5, quiz.pos.getY() + 0.5, quiz.pos.getZ() + 0.5) > 8.0 * 8.0;
            if (away) {
                finish(player, quiz);
                continue;
            }
            // The deadline adds the grace period, matching answer(), so a timeout fires only once
            // an answer would already be late; answered stops it from firing twice.
            if (!quiz.answered && quiz.number >= 0
                    && now > quiz.askedMs + ArcadeEconomy.QUIZ_ANSWER_MS + ArcadeEconomy.QUIZ_GRACE_MS) {
                answer(player, quiz, -1); // ran out the clock
            }
        }
    }

    /**
     * Removes the run first so that no later action or tick can act on it again.
     */
    private static void finish(ServerPlayer player, Quiz quiz) {
        QUIZZES.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        boolean pays = true;
        int tickets = pays ? ArcadeEconomy.quizTickets(quiz.score) : 0;
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        // Top scores count as the quiz's jackpot tier.
        boolean top = quiz.score > 0 && ArcadeEconomy.quizJackpotTier(quiz.score);
        int jackpot = 0;
        // Only paid runs claim the jackpot; free runs still get the top-tier bonus below, but
        // never the jackpot occasion.
        if (top && !quiz.free) {
            jackpot = ArcadeNetworking.claimJackpot(player, "quiz_machine", "block.minigamesarcade.quiz_machine");
        }
        if (top) {
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    quiz.free, Component.translatable("block.minigamesarcade.quiz_machine"));
        }
        // Progress is credited with the sum of normal tickets and any jackpot, the same total
        // shown in EndPayload.
        ArcadeProgress.onTicketsPaid(player, tickets + jackpot);
        int total = quiz.questions.size();
        // A perfect run needs a full-length quiz; a shorter run with every answer right does not
        // earn quiz_whiz.
        if (total >= ArcadeEconomy.QUIZ_QUESTIONS && quiz.right == total) {
            ArcadeProgress.award(player, "quiz_whiz", "perfect");
        }
        int rank = -1;
        // Rank stays -1 ("not ranked") when the score is 0 or the machine is no longer there, for
        // example after it was broken mid-run.
        if (quiz.score > 0 && level.isLoaded(quiz.pos)
                && level.getBlockState(quiz.pos).getBlock() instanceof QuizMachineBlock) {
            rank = ArcadeScoresSavedData.get(level)
                    .submit(quiz.pos, "quiz_machine", player.getName().getString(), quiz.score);
        }
        if (tickets > 0) {
            level.playSound(null, quiz.pos, SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.3F);
        }
        if (ServerPlayNetworking.canSend(player, EndPayload.TYPE)) { // skip if the player can no longer receive it
            ServerPlayNetworking.send(player, new EndPayload(quiz.pos, END_DONE,
                    quiz.score, quiz.right, total, tickets + jackpot, rank,
                    ArcadeScoresSavedData.get(level).top(quiz.pos, "quiz_machine")));
        }
    }
}
