/*
 * Defines the seven custom packets of the Garden Defense cabinet, the stream codecs that turn each
 * one into bytes and back, and the status and message codes they carry. The server sends
 * OpenPayload, StartedPayload, ResultPayload and ProgressPayload. The client sends StartPayload,
 * SubmitPayload and BuyPayload. OpenPayload, ResultPayload and ProgressPayload embed the shared
 * View codec for a player's progress. register() has to run before any of these packets is sent or
 * received: it gives the payload registry each type's codec and routes the three client packets to
 * GardenManager.
 */
package com.example.network;

import com.example.arcade.GardenManager;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wire format for Garden Defense: the packets exchanged between the cabinet
 * screen and the server.
 */
public final class GardenNetworking {
    /**
     * Every packet id here shares the minigamesarcade namespace, so only the path ("garden_open",
     * "garden_start", ...) tells them apart, and each path must stay unique.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Start status: the run was opened. */
    public static final int START_OK = 0;
    /** Start status: the run was opened for free. */
    public static final int START_FREE = 1;
    /** Start status: could not afford the buy-in. */
    public static final int START_NO_FUNDS = 2;
    /** Start status: the request was not valid. */
    public static final int START_INVALID = 3;
    /** Start status: the level is locked. */
    public static final int START_LOCKED = 4;

    /** Shop item id for buying a slot. */
    public static final int BUY_SLOT = 100;

    /** Shop message ids (server -> client). */
    public static final int MSG_NONE = 0;
    /**
     * These ids travel as ProgressPayload.message; the numbers are part of the wire format, so
     * client and server must agree on them.
     */
    public static final int MSG_BOUGHT = 1;
    public static final int MSG_NO_COINS = 2;
    public static final int MSG_NOT_FOR_SALE = 3;

    /** Maximum length of a leaderboard name on the wire. */
    private static final int MAX_STR = 64;

    /**
     * Snapshot of a player's garden progress: unlocks, owned cards (bitmask),
     * coins, slots, loadout, beaten levels (bitmask) and best score per level.
     */
    public record View(int unlocked, int cards, int coins, int slots, int loadout, int beaten, int[] best) {
        /**
         * Writes the six scalar fields as varints, then the level count, then one best score per
         * level. If best is shorter than GardenSim.LEVEL_COUNT, the gap is padded with zeros, and
         * entries past the count are dropped, so exactly LEVEL_COUNT scores follow the count.
         */
        static void write(RegistryFriendlyByteBuf buf, View v) {
            buf.writeVarInt(v.unlocked);
            buf.writeVarInt(v.cards);
            buf.writeVarInt(v.coins);
            buf.writeVarInt(v.slots);
            buf.writeVarInt(v.loadout);
            buf.writeVarInt(v.beaten);
            // The count goes on the wire so read() knows how many scores follow, even if its own
            // LEVEL_COUNT differs.
            buf.writeVarInt(GardenSim.LEVEL_COUNT);
            for (int i = 0; i < GardenSim.LEVEL_COUNT; i++) {
                buf.writeVarInt(i < v.best.length ? v.best[i] : 0);
            }
        }

        /**
         * Reads the fields in the same order that write() emits them; any change to one method
         * must be mirrored in the other.
         */
        static View read(RegistryFriendlyByteBuf buf) {
            int unlocked = buf.readVarInt();
            int cards = buf.readVarInt();
            int coins = buf.readVarInt();
            int slots = buf.readVarInt();
            int loadout = buf.readVarInt();
            int beaten = buf.readVarInt();
            // The count taken from the wire is capped at 64, which bounds how many varints one
            // View can make the reader consume.
            int n = Math.min(64, buf.readVarInt());
            // The array always has the local LEVEL_COUNT length, and the scores for levels that
            // were not sent stay 0.
            int[] best = new int[GardenSim.LEVEL_COUNT];
            for (int i = 0; i < n; i++) {
                int b = buf.readVarInt();
                // Scores beyond the local array are still read, so the buffer position stays
                // aligned with the fields that follow, but they are discarded.
                if (i < best.length) best[i] = b;
            }
            return new View(unlocked, cards, coins, slots, loadout, beaten, best);
        }

        /**
         * Tests one bit of the card bitmask: card 3 checks 1 << 3 = 8. With cards = 10 (binary
         * 1010), owns(3) and owns(1) are true and owns(0) is false.
         */
        public boolean owns(int card) {
            return (cards & (1 << card)) != 0;
        }

        /**
         * Uses the same bit test on the beaten mask: beaten = 5 (binary 101) means levels 0 and 2
         * are beaten.
         */
        public boolean beat(int level) {
            return (beaten & (1 << level)) != 0;
        }
    }

    /**
     * S->C: open the map, with the player's progress, the level costs and
     * the top scores.
     */
    public record OpenPayload(
            BlockPos pos,
            View view,
            int costEarly,
            int costLate,
            List<ScoreEntry> top
    ) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("garden_open"));
        /**
         * Encodes the position, the progress View and the two level costs, then at most ten
         * leaderboard rows as name and score. Each name is limited to MAX_STR characters by
         * writeUtf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeBlockPos(p.pos);
            View.write(buf, p.view);
            buf.writeVarInt(p.costEarly);
            buf.writeVarInt(p.costLate);
            // A list of 15 entries sends only the first 10; an empty list sends a count of 0 and
            // no rows.
            int n = Math.min(10, p.top.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                buf.writeUtf(p.top.get(i).name(), MAX_STR);
                buf.writeVarInt(p.top.get(i).score());
            }
        }, buf -> {
            BlockPos pos = buf.readBlockPos();
            View v = View.read(buf);
            int early = buf.readVarInt();
            int late = buf.readVarInt();
            // The decoder applies the same cap of 10, which bounds the rows a received count can
            // make it read.
            int n = Math.min(10, buf.readVarInt());
            List<ScoreEntry> top = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                top.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
            }
            return new OpenPayload(pos, v, early, late, top);
        });

        /**
         * The networking layer reads this Type to find which registered codec encodes the payload.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C->S: start a level with a loadout. */
    public record StartPayload(BlockPos pos, int level, int loadout) implements CustomPacketPayload {
        /**
         * The decoder reads position, level and loadout in the order the encoder wrote them,
         * because Java evaluates the constructor's arguments left to right.
         */
        public static final Type<StartPayload> TYPE = new Type<>(id("garden_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartPayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * S->C: the answer to a start request, with the run's token and seed.
     */
    public record StartedPayload(
            BlockPos pos,
            int status,
            long token,
            int level,
            long seed,
            int loadout
    ) implements CustomPacketPayload {
        /**
         * The token and seed are written as fixed eight-byte longs, and the other numbers as
         * varints.
         */
        public static final Type<StartedPayload> TYPE = new Type<>(id("garden_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.status);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.level);
                    buf.writeLong(p.seed);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartedPayload(
                        buf.readBlockPos(),
                        buf.readVarInt(),
                        buf.readLong(),
                        buf.readVarInt(),
                        buf.readLong(),
                        buf.readVarInt()
                )
        );

        /**
         * START_FREE counts as success alongside START_OK; START_NO_FUNDS, START_INVALID,
         * START_LOCKED and any other value count as failure.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * C->S: the action log of a finished run. Logs longer than 6000 entries
     * are rejected while decoding.
     */
    public record SubmitPayload(BlockPos pos, long token, int endTick, int[] actions) implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("garden_submit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.endTick);
                    // The length goes first so the decoder can size its array before it reads the
                    // entries.
                    buf.writeVarInt(p.actions.length);
                    for (int a : p.actions) {
                        buf.writeVarInt(a);
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    long token = buf.readLong();
                    int end = buf.readVarInt();
                    int n = buf.readVarInt();
                    // The check runs before the array is allocated, so a large count cannot force
                    // a large allocation, and the thrown exception stops this packet from
                    // decoding. The encoder makes no such check, so a log of more than 6000
                    // entries encodes without error but fails when it is decoded.
                    if (n < 0 || n > 6000) {
                        throw new IllegalArgumentException("Garden Defense action log too long: " + n);
                    }
                    int[] actions = new int[n];
                    for (int i = 0; i < n; i++) {
                        actions[i] = buf.readVarInt();
                    }
                    return new SubmitPayload(pos, token, end, actions);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S->C: the outcome of a submitted run. */
    public record ResultPayload(
            BlockPos pos,
            boolean valid,
            boolean won,
            int level,
            int score,
            int coins,
            int tickets,
            int jackpot,
            int rank,
            boolean unlockedNext,
            View view
    ) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("garden_result"));
        // rank is sent shifted by one so that -1 (no rank) stays non-negative
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeBoolean(p.valid);
                    buf.writeBoolean(p.won);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.coins);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.jackpot);
                    // Decoding subtracts the 1 again, so rank 0 travels as 1, rank -1 as 0 and
                    // rank 4 as 5.
                    buf.writeVarInt(p.rank + 1);
                    buf.writeBoolean(p.unlockedNext);
                    // The View is written last, matching the last constructor argument the decoder
                    // reads.
                    View.write(buf, p.view);
                },
                buf -> new ResultPayload(
                        buf.readBlockPos(),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt() - 1,
                        buf.readBoolean(),
                        View.read(buf)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C->S: spend coins on a shop item. */
    public record BuyPayload(BlockPos pos, int item) implements CustomPacketPayload {
        /**
         * item is a shop item id such as BUY_SLOT (100), written as a varint after the position.
         */
        public static final Type<BuyPayload> TYPE = new Type<>(id("garden_buy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.item);
                },
                buf -> new BuyPayload(buf.readBlockPos(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S->C: updated progress with a shop message id. */
    public record ProgressPayload(BlockPos pos, View view, int message) implements CustomPacketPayload {
        public static final Type<ProgressPayload> TYPE = new Type<>(id("garden_progress"));
        /**
         * Writes the View before the message id, and the decoder reads them in that order through
         * its constructor arguments.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgressPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    View.write(buf, p.view);
                    buf.writeVarInt(p.message);
                },
                buf -> new ProgressPayload(buf.readBlockPos(), View.read(buf), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers four server-to-client and three client-to-server types with their codecs, then
     * attaches receivers for the three client packets.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ProgressPayload.TYPE, ProgressPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyPayload.TYPE, BuyPayload.CODEC);

        // The receiver captures the player, then queues GardenManager.start on the server's
        // executor, so game state is changed on the server thread rather than the network thread.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> GardenManager.start(player, payload));
        });
        // Submit and buy use the same hand-off as start, each calling its own GardenManager
        // method.
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> GardenManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> GardenManager.buy(player, payload));
        });
    }
}
