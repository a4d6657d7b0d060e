/*
 * Runs the server side of a Plinko machine and defines its packets. open sends the board to the
 * client. The client then sends a DropPayload with a start column in half units and a ball count.
 * handleDrop validates the request, enforces a per-player cooldown kept in LAST_DROP and charges
 * one play item per ball. For each ball it draws a seed and a golden flag, resolves the slot
 * through PlinkoSim and pays the tickets. It also posts the best single ball to the global board
 * and announces the x100 slots, then returns all per-ball results in a single ResultPayload.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.PlinkoSim;
import com.example.block.PlinkoMachineBlock;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The server chooses every ball's RNG seed and resolves the slot
 * deterministically, so the client animation can never disagree with the
 * outcome.
 */
public final class PlinkoNetworking {

    /**
     * Every payload type id goes through this helper, so all ids share the "minigamesarcade"
     * namespace on both sides.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * ResultPayload status values; the numbering is separate from PinballNetworking's, so here
     * INVALID is 2.
     */
    public static final int OK = 0;
    public static final int NO_FUNDS = 1;
    public static final int INVALID = 2;

    // ---- Payloads ----

    /** Server → client: open the board for this machine. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        /**
         * Server to client: carries only the position; the board needs no server state to draw.
         */
        public static final Type<OpenPayload> TYPE = new Type<>(id("plinko_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: drop {@code count} balls from the picked start column. */
    public record DropPayload(BlockPos pos, int x2, int count) implements CustomPacketPayload {
        /**
         * x2 is the start x doubled, so x2 81 means x 40.5; count must be one of
         * ArcadeEconomy.PLINKO_DROPS.
         */
        public static final Type<DropPayload> TYPE = new Type<>(id("plinko_drop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DropPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, DropPayload::pos,
                ByteBufCodecs.VAR_INT, DropPayload::x2,
                ByteBufCodecs.VAR_INT, DropPayload::count,
                DropPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the whole batch of balls. */
    public record ResultPayload(BlockPos pos, int status, int x2,
                                List<Long> seeds, List<Integer> slots,
                                List<Integer> golden, List<Integer> tickets) implements CustomPacketPayload {
        /**
         * seeds, slots, golden and tickets are parallel lists with one entry per ball, in drop
         * order; golden holds 1 or 0.
         */
        public static final Type<ResultPayload> TYPE = new Type<>(id("plinko_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, ResultPayload::pos,
                ByteBufCodecs.VAR_INT, ResultPayload::status,
                ByteBufCodecs.VAR_INT, ResultPayload::x2,
                LONGS, ResultPayload::seeds,
                INTS, ResultPayload::slots,
                INTS, ResultPayload::golden,
                INTS, ResultPayload::tickets,
                ResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Per-ball lists are capped at 16 elements on the wire; cast() only narrows the generic type
     * to List.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(16)).cast();
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)).cast();

    // ---- Server-side state ----

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Time of each player's last drop, for the drop cooldown. */
    private static final Map<UUID, Long> LAST_DROP = new ConcurrentHashMap<>();

    private PlinkoNetworking() {
    }

    /**
     * Registers both payload directions and the drop receiver; it must run before any Plinko
     * packet is sent or received.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DropPayload.TYPE, DropPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(DropPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The handler is queued with execute so that world, inventory and saved-data access
            // happen on the server thread.
            context.server().execute(() -> handleDrop(player, payload));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_DROP.remove(handler.player.getUUID()));
    }

    /** Opens the machine's board for this player. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // When the player is put into spectating instead, no board is sent.
        if (SpectateNetworking.tryWatch(player, pos)) {
            return;
        }
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.5F, 1.5F);
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
    }

    /**
     * Refusals echo the position and x2 and send four empty lists, so the client resolves no
     * balls.
     */
    private static void fail(ServerPlayer player, DropPayload p, int status) {
        ServerPlayNetworking.send(player, new ResultPayload(p.pos(), status, p.x2(),
                List.of(), List.of(), List.of(), List.of()));
    }

    private static void handleDrop(ServerPlayer player, DropPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();

        boolean countOk = false;
        // The loop checks whether the requested count appears in PLINKO_DROPS; any other count is
        // invalid.
        for (int c : ArcadeEconomy.PLINKO_DROPS) {
            countOk |= c == payload.count();
        }
        // x2 is the start x in half units; the allowed x range is 8.0..152.0
        if (!countOk || payload.x2() < 16
                || payload.x2() > 304
                || !level.isLoaded(pos)
                || !(level.getBlockState(pos).getBlock() instanceof PlinkoMachineBlock)
                || !ArcadeNetworking.inReach(player, pos)) {
            // The chunk is checked for loading before the block is read, and the block must be a
            // Plinko machine within reach; failing any check gives INVALID.
            fail(player, payload, INVALID);
            return;
        }

        long now = System.currentTimeMillis();
        // The cooldown runs from the last paid or free drop that went through; refused requests do
        // not restart it.
        Long last = LAST_DROP.get(player.getUUID());
        if (last != null && now - last < ArcadeEconomy.PLINKO_DROP_COOLDOWN_MS) { // anti auto-burn clicker
            fail(player, payload, INVALID);
            return;
        }

        boolean free = player.hasInfiniteMaterials();
        // Each ball costs one play item, so a drop of count 5 takes 5 items at once, or nothing if
        // the player lacks them.
        int cost = payload.count();
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), cost)) {
            fail(player, payload, NO_FUNDS);
            return;
        }
        // The time is recorded only after payment succeeds, so a NO_FUNDS refusal does not start a
        // cooldown.
        LAST_DROP.put(player.getUUID(), now);

        boolean pays = !free;
        List<Long> seeds = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Integer> golden = new ArrayList<>();
        List<Integer> tickets = new ArrayList<>();
        int total = 0;
        int bestBall = 0;
        boolean jackpot = false;
        // Converts half units back to board x, for example x2 16 gives 8.0 and x2 304 gives 152.0.
        double x = payload.x2() / 2.0;
        for (int i = 0; i < payload.count(); i++) {
            // The seed goes to the client along with the slot; PlinkoSim.resolve is given the same
            // x and seed, so replaying them gives the same path.
            long seed = RANDOM.nextLong();
            // Each ball has an independent 5% chance to be golden.
            boolean gold = RANDOM.nextDouble() < 0.05;
            int slot = PlinkoSim.resolve(x, seed);
            // Free drops record 0 tickets per ball, but the slot and golden flag are still rolled
            // and sent.
            int won = pays ? ArcadeEconomy.plinkoTickets(slot, gold) : 0;
            seeds.add(seed);
            slots.add(slot);
            golden.add(gold ? 1 : 0);
            tickets.add(won);
            total += won;
            // bestBall uses the unscaled payout even on free drops, so creative drops can still
            // post to the global board.
            bestBall = Math.max(bestBall, ArcadeEconomy.plinkoTickets(slot, gold));
            // slot >= 0 is checked before indexing PLINKO_MULTIPLIERS; any ball landing in a slot
            // with a multiplier of at least 100 marks the batch as a jackpot.
            jackpot |= slot >= 0 && ArcadeEconomy.PLINKO_MULTIPLIERS[slot] >= 100;
        }
        if (total > 0) {
            // All winnings of the batch are given in one call.
            ArcadeNetworking.giveTickets(player, total);
        }
        if (bestBall > 0) {
            // The global board receives the single best ball's payout, not the batch total.
            ArcadeGlobalScoresSavedData.get(level.getServer()).submit("plinko", player.getName().getString(), bestBall, level);
        }
        if (jackpot) {
            // Announced to every online player as a chat line, with the name in aqua inside a gold
            // message.
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("minigamesarcade.plinko.jackpot_broadcast",
                                    Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA))
                            .withStyle(ChatFormatting.GOLD), false);
        }
        if (jackpot) { // the x100 slots count as top tier
            // The x100 slots give a TOP_TIER bonus even on free drops; free is passed along to
            // GambaCompat.
            GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER,
                    free, net.minecraft.network.chat.Component.translatable(
                            "minigamesarcade.gamba.source.plinko"));
        }
        ArcadeProgress.onPlinkoDropped(player, payload.count(), free, total, jackpot);
        // The reply carries every ball's seed, slot, golden flag and tickets in one ResultPayload
        // with status OK.
        ServerPlayNetworking.send(player, new ResultPayload(pos, OK, payload.x2(), seeds, slots, golden, tickets));
    }
}
