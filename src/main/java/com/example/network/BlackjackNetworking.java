/*
 * Runs a blackjack round for each player at a table block on the server and syncs it to the
 * client. register wires up the client action receiver and a disconnect hook. Both queue their
 * work onto the server thread before touching HANDS, the shared map keyed by player UUID. open
 * starts a fresh Hand in the betting phase. act validates each action; DEAL goes to deal, which
 * charges, shuffles and deals, while HIT, STAND, DOUBLE and LEAVE can end in finish, which plays
 * the dealer, ranks the hand and pays it. Every state change goes out through send, which also
 * mirrors the round onto the table block entity.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BlackjackRules;
import com.example.block.BlackjackTableBlock;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Blackjack against the house. The server owns the deck and rules;
 * the client only renders the returned state.
 */
public final class BlackjackNetworking {
    /**
     * Action codes carried in ActionPayload.action; act switches on them, and any other code falls
     * into the empty default.
     */
    public static final int ACTION_DEAL = 0;
    public static final int ACTION_HIT = 1;
    public static final int ACTION_STAND = 2;
    public static final int ACTION_DOUBLE = 3;
    public static final int ACTION_LEAVE = 4;

    /**
     * Phase codes sent in StatePayload.phase: betting before a deal, playing while cards can still
     * be taken, over once finish has scored the hand.
     */
    public static final int PHASE_BETTING = 0;
    public static final int PHASE_PLAYING = 1;
    public static final int PHASE_OVER = 2;

    /**
     * Result codes sent in StatePayload.result; finish picks one of BLACKJACK through DEALER_BUST,
     * NONE marks mid-round states, and NO_FUNDS is sent when a deal or a double cannot be paid.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_BLACKJACK = 1;
    public static final int RESULT_WIN = 2;
    public static final int RESULT_PUSH = 3;
    public static final int RESULT_LOSE = 4;
    public static final int RESULT_BUST = 5;
    public static final int RESULT_DEALER_BUST = 6;
    public static final int RESULT_NO_FUNDS = 7;

    /**
     * All three payload ids share the minigamesarcade namespace and differ only by path.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Server -> client: open the table UI for this table. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE =
                new CustomPacketPayload.Type<>(id("blackjack_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: a player action. {@code bet} is only meaningful for DEAL. */
    public record ActionPayload(BlockPos pos, int action, int bet) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> TYPE =
                new CustomPacketPayload.Type<>(id("blackjack_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.VAR_INT, ActionPayload::bet,
                ActionPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server -> client: the current table state. Cards go on the wire as their index plus one;
     * 0 means "face-down hole card" for the dealer while the round is still being played.
     */
    public record StatePayload(
            BlockPos pos,
            int phase,
            List<Integer> player,
            List<Integer> dealer,
            int bet,
            int result,
            int paid,
            boolean canDouble) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(id("blackjack_state"));
        /**
         * ByteBufCodecs.list(24) caps each card list at 24 entries, so a longer list fails to
         * encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.VAR_INT, StatePayload::phase,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(24)), StatePayload::player,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(24)), StatePayload::dealer,
                ByteBufCodecs.VAR_INT, StatePayload::bet,
                ByteBufCodecs.VAR_INT, StatePayload::result,
                ByteBufCodecs.VAR_INT, StatePayload::paid,
                ByteBufCodecs.BOOL, StatePayload::canDouble,
                StatePayload::new);

        /**
         * Subtracts one from each wire entry, so real cards come back as their 0..51 index and a
         * face-down dealer card, sent as 0, comes back as -1.
         */
        public static List<Integer> cards(List<Integer> wire) {
            List<Integer> out = new ArrayList<>(wire.size());
            for (int c : wire) {
                out.add(c - 1);
            }
            return out;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A dealt hand. {@code bet} is the base stake; {@link #staked()} doubles it once a double is taken. */
    private static final class Hand {
        /**
         * The table's dimension and position, used to find its block entity again on leave or
         * disconnect.
         */
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * The shoe, rebuilt and shuffled on each deal; cards are drawn off its end.
         */
        final List<Integer> deck = new ArrayList<>();
        final List<Integer> player = new ArrayList<>();
        final List<Integer> dealer = new ArrayList<>();
        /**
         * playing is true only between a deal and finish; free marks a player with infinite
         * materials, who is never charged and gets no refund on a push.
         */
        boolean playing;
        boolean free;
        boolean doubled;
        int bet;
        /**
         * Epoch milliseconds of the last accepted deal; deal rejects another one less than 400 ms
         * later.
         */
        long lastDealMs;

        Hand(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        /**
         * Total stake at risk: with bet 10 this is 10, or 20 after a double.
         */
        int staked() {
            return doubled ? bet * 2 : bet;
        }
    }

    /**
     * One hand per player UUID; the action receiver and disconnect hook change it only from tasks
     * queued on the server thread.
     */
    private static final Map<UUID, Hand> HANDS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private BlackjackNetworking() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ActionPayload.TYPE, ActionPayload.CODEC);

        // The action is queued onto the server thread before it touches HANDS or the world.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (p, ctx) ->
                ctx.server().execute(() -> act(ctx.player(), p)));

        // On disconnect the hand is dropped without calling finish, and the player's entry on the
        // table is cleared only if its chunk is still loaded.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
            Hand hand = HANDS.remove(handler.player.getUUID());
            if (hand != null) {
                ServerLevel level = server.getLevel(hand.dimension);
                if (level != null && level.isLoaded(hand.pos)) {
                    BlockEntity blockEntity = level.getBlockEntity(hand.pos);
                    if (blockEntity instanceof BlackjackBlockEntity table) {
                        table.clear(handler.player.getUUID());
                    }
                }
            }
        }));
    }

    /**
     * A hand still in play is first settled with the dealer drawing. If the player has moved to a
     * different table, the old table's entry is then cleared.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Hand old = HANDS.get(player.getUUID());
        if (old != null && old.playing) {
            finish(player, old, true); // an unfinished hand is played out as it stands
        }
        if (old != null && !old.pos.equals(pos)) {
            leaveTable(player, old);
        }
        Hand hand = new Hand(player.level().dimension(), pos.immutable());
        // Carrying lastDealMs over means reopening a table does not reset the 400 ms deal
        // throttle.
        hand.lastDealMs = old == null ? 0 : old.lastDealMs;
        HANDS.put(player.getUUID(), hand);
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.4F);
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
        // The open packet goes first, then an empty betting-phase state with a stake of 0.
        send(player, hand, PHASE_BETTING, RESULT_NONE, 0);
    }

    /**
     * Gate for every action except LEAVE: the hand must be for this position and the player's
     * current dimension, and the table block must be loaded and within the player's reach.
     */
    private static boolean valid(ServerPlayer player, Hand hand, BlockPos pos) {
        ServerLevel level = (ServerLevel) player.level();
        return hand != null
                && hand.pos.equals(pos)
                && hand.dimension.equals(level.dimension())
                && level.isLoaded(pos)
                && level.getBlockState(pos).getBlock() instanceof BlackjackTableBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    private static void act(ServerPlayer player, ActionPayload p) {
        Hand hand = HANDS.get(player.getUUID());
        // Actions aimed at any table other than the one the hand was opened at are ignored.
        if (hand == null || !hand.pos.equals(p.pos())) {
            return;
        }
        // LEAVE skips the reach check. A hand in play is finished with the dealer drawing, and a
        // hand with no cards dealt clears the table entry. After a finished round nothing changes.
        if (p.action() == ACTION_LEAVE) {
            if (hand.playing) {
                finish(player, hand, true);
            } else if (hand.player.isEmpty()) {
                leaveTable(player, hand);
            }
            return;
        }
        if (!valid(player, hand, p.pos())) {
            return;
        }
        switch (p.action()) {
            case ACTION_DEAL -> deal(player, hand, p.bet());
            case ACTION_HIT -> {
                if (hand.playing) {
                    hand.player.add(draw(hand));
                    cardSound(player, hand, 1.2F);
                    // Reaching 21 or going over ends the turn at once; finish skips the dealer's
                    // draws when the player is over 21.
                    if (BlackjackRules.total(hand.player) >= 21) {
                        finish(player, hand, true);
                    } else {
                        send(player, hand, PHASE_PLAYING, RESULT_NONE, 0);
                    }
                }
            }
            case ACTION_STAND -> {
                if (hand.playing) {
                    finish(player, hand, true);
                }
            }
            case ACTION_DOUBLE -> {
                // Doubling is allowed only on the first two cards and only once. It charges
                // another base bet, draws exactly one card and then forces the stand.
                if (hand.playing && hand.player.size() == 2 && !hand.doubled) {
                    if (!hand.free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), hand.bet)) {
                        // On a failed payment the hand stays in play unchanged, so the player can
                        // still hit or stand.
                        send(player, hand, PHASE_PLAYING, RESULT_NO_FUNDS, 0);
                        return;
                    }
                    if (!hand.free) {
                        ArcadeJackpotSavedData.get(player.level().getServer()).add(hand.bet * 2);
                    }
                    hand.doubled = true;
                    hand.player.add(draw(hand));
                    cardSound(player, hand, 1.0F);
                    finish(player, hand, true);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Rejects a deal while a hand is in play, within 400 ms of the last accepted deal, or with a
     * bet not listed in BLACKJACK_BETS.
     */
    private static void deal(ServerPlayer player, Hand hand, int bet) {
        long now = System.currentTimeMillis();
        if (hand.playing || now - hand.lastDealMs < 400) {
            return;
        }
        boolean allowed = false;
        for (int b : ArcadeEconomy.BLACKJACK_BETS) {
            allowed |= b == bet;
        }
        if (!allowed) {
            return;
        }
        // free is set again on each deal, and act's double and finish's push refund both read it
        // for this round.
        hand.free = player.hasInfiniteMaterials();
        if (!hand.free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), bet)) {
            // Nothing has changed yet, so the client stays in betting with NO_FUNDS shown.
            send(player, hand, PHASE_BETTING, RESULT_NO_FUNDS, 0);
            return;
        }
        hand.lastDealMs = now;
        hand.bet = bet;
        hand.doubled = false;
        hand.playing = true;
        hand.deck.clear();
        // Six decks make 312 card indices, each of 0..51 appearing six times.
        for (int d = 0; d < 6; d++) {
            for (int c = 0; c < 52; c++) {
                hand.deck.add(c);
            }
        }
        Collections.shuffle(hand.deck, RANDOM);
        hand.player.clear();
        hand.dealer.clear();
        // Cards alternate player, dealer, player, dealer, so dealer index 1 is the hole card that
        // send hides.
        hand.player.add(draw(hand));
        hand.dealer.add(draw(hand));
        hand.player.add(draw(hand));
        hand.dealer.add(draw(hand));
        if (!hand.free) {
            ArcadeJackpotSavedData.get(player.level().getServer()).add(bet * 2);
        }
        ArcadeProgress.onBlackjackHand(player, bet, hand.free);
        cardSound(player, hand, 1.1F);
        // A natural on either side ends the round without dealer draws; finish then compares the
        // two naturals.
        if (BlackjackRules.natural(hand.player) || BlackjackRules.natural(hand.dealer)) {
            finish(player, hand, false);
        } else {
            send(player, hand, PHASE_PLAYING, RESULT_NONE, 0);
        }
    }

    /** Clears this player's state on the table they left. */
    private static void leaveTable(ServerPlayer player, Hand hand) {
        // Uses the hand's dimension rather than the player's, so the right table is cleared after
        // a dimension change.
        ServerLevel level = player.level().getServer().getLevel(hand.dimension);
        if (level != null && level.isLoaded(hand.pos)
                && level.getBlockEntity(hand.pos) instanceof BlackjackBlockEntity table) {
            table.clear(player.getUUID());
        }
    }

    private static int draw(Hand hand) {
        // Taking from the end of the list avoids shifting elements; an empty shoe would throw
        // IndexOutOfBoundsException.
        return hand.deck.remove(hand.deck.size() - 1);
    }

    private static void cardSound(ServerPlayer player, Hand hand, float pitch) {
        // Pitch is random between pitch and pitch plus 0.2, and the null player means everyone
        // nearby hears it.
        player.level().playSound(null, hand.pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS,
                0.6F, pitch + RANDOM.nextFloat() * 0.2F);
    }

    private static void finish(ServerPlayer player, Hand hand, boolean dealerPlays) {
        // Clearing playing first makes send reveal the hole card and report canDouble as false.
        hand.playing = false;
        int mine = BlackjackRules.total(hand.player);
        // A doubled hand is never scored as a blackjack.
        boolean natural = BlackjackRules.natural(hand.player) && !hand.doubled;
        // The dealer draws only when dealerPlays is set and the player has not gone over 21; e.g.
        // a dealer on 12 keeps drawing until the total reaches 17 or more.
        if (dealerPlays && mine <= 21) {
            while (BlackjackRules.total(hand.dealer) < 17) {
                hand.dealer.add(draw(hand));
            }
        }
        int theirs = BlackjackRules.total(hand.dealer);
        boolean dealerNatural = BlackjackRules.natural(hand.dealer);
        int result;
        // Order matters: a player bust loses even if the dealer would also have busted, and
        // naturals are settled before totals, so a player 21 that is not a natural loses to a
        // dealer natural.
        if (mine > 21) {
            result = RESULT_BUST;
        } else if (natural && dealerNatural) {
            result = RESULT_PUSH;
        } else if (natural) {
            result = RESULT_BLACKJACK;
        } else if (dealerNatural) {
            result = RESULT_LOSE;
        } else if (theirs > 21) {
            result = RESULT_DEALER_BUST;
        } else if (mine > theirs) {
            result = RESULT_WIN;
        } else if (mine == theirs) {
            result = RESULT_PUSH;
        } else {
            result = RESULT_LOSE;
        }
        if (hand.free) {
        }
        boolean pays = true;
        int staked = hand.staked();
        int paid = 0;
        ServerLevel level = (ServerLevel) player.level();
        // A push returns the whole stake, the doubled part included, and paid is whatever
        // refundTokens reports.
        if (result == RESULT_PUSH) {
            if (!hand.free) {
                paid = ArcadeNetworking.refundTokens(player, staked);
            }
            level.playSound(null, hand.pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 1.0F);
        } else if (result == RESULT_BLACKJACK || result == RESULT_WIN || result == RESULT_DEALER_BUST) {
            // The multiplier is x2 halved, so paid is staked times x2 over 2, rounded down; e.g. a
            // stake of 5 with an x2 of 3 pays 7.
            int x2 = result == RESULT_BLACKJACK ? ArcadeEconomy.BLACKJACK_NATURAL_X2 : ArcadeEconomy.BLACKJACK_WIN_X2;
            paid = pays ? (staked * x2 / 2) : 0;
            if (paid > 0) {
                ArcadeNetworking.giveTickets(player, paid);
            }
            ArcadeProgress.onBlackjackPaid(player, paid, result == RESULT_BLACKJACK);
            level.playSound(null, hand.pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS,
                    0.7F, result == RESULT_BLACKJACK ? 1.6F : 1.2F);
            level.playSound(null, hand.pos,
                    result == RESULT_BLACKJACK ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.BLOCKS, 0.5F, 1.2F);
        } else {
            // Losses pay nothing; the stake was already taken at the deal or double.
            level.playSound(null, hand.pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.5F, 0.6F);
        }
        send(player, hand, PHASE_OVER, result, paid);
    }

    private static void send(ServerPlayer player, Hand hand, int phase, int result, int paid) {
        // The state is sent only if the client has registered this payload type, and in that case
        // the table is not mirrored either.
        if (!ServerPlayNetworking.canSend(player, StatePayload.TYPE)) {
            return;
        }
        List<Integer> mine = new ArrayList<>(hand.player.size());
        for (int c : hand.player) {
            // Cards go out as index plus one, which leaves 0 for the hidden card.
            mine.add(c + 1);
        }
        // While the round is being played only the dealer's up card shows; the hole card stays back.
        List<Integer> theirs = new ArrayList<>(hand.dealer.size());
        for (int i = 0; i < hand.dealer.size(); i++) {
            theirs.add(hand.playing && i == 1 ? 0 : hand.dealer.get(i) + 1);
        }
        // canDouble repeats the condition act checks for ACTION_DOUBLE, so the client's offer
        // matches what the server accepts.
        ServerPlayNetworking.send(player, new StatePayload(hand.pos, phase, mine, theirs,
                hand.staked(), result, paid, hand.playing && hand.player.size() == 2 && !hand.doubled));
        // Mirror the round onto the table block entity.
        if (!hand.player.isEmpty() && player.level().getBlockEntity(hand.pos) instanceof BlackjackBlockEntity table) {
            List<Integer> shown = new ArrayList<>(theirs.size());
            for (int c : theirs) {
                shown.add(c - 1);
            }
            table.show(player, hand.player, shown, hand.staked(), phase, result, paid);
        }
    }
}
