/*
 * Defines the laser-tag arena's network messages, their wire codecs and the numeric codes they
 * carry, and registers them with the platform networking layer. Clients send a block position plus
 * an action code and value, and the server replays that on its own thread into the laser-tag
 * manager. Every other payload goes from server to client. Each codec's decoder reads fields in
 * exactly the order its encoder writes them, so a field added to one side must be added at the
 * same position on the other. register must run before any of these payloads is sent or received.
 */
package com.example.network;

import com.example.lasertag.LaserTagManager;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-server protocol for the laser-tag arena. Clients send {@link ActionPayload} intents, which the
 * server hands to {@link LaserTagManager}. The server sends {@link LobbyPayload} snapshots,
 * {@link StatePayload} and {@link RosterPayload} updates, {@link BeamPayload} beams,
 * {@link EventPayload} messages and {@link FlashPayload} flashes.
 */
public final class LaserTagNetworking {
    private LaserTagNetworking() {}

    /**
     * All payload type ids share the "minigamesarcade" namespace, so each path string must be
     * unique within this class and within any other class using the same namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    // ---- Client intents ----
    public static final int A_JOIN_RED = 1;
    public static final int A_JOIN_BLUE = 2;
    public static final int A_JOIN_FFA = 3;
    public static final int A_LEAVE = 4;
    public static final int A_MODE = 5;
    public static final int A_LIVES = 6;
    public static final int A_TIME = 7;
    public static final int A_RADIUS = 8;
    public static final int A_START = 9;
    public static final int A_STOP = 10;
    public static final int A_REFRESH = 11;

    /** Generic lobby/match action aimed at the arena block. */
    public record ActionPayload(BlockPos pos, int action, int value) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(id("laser_tag_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.INT, ActionPayload::value, ActionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Server -> client ----
    public static final int P_NONE = 0;
    public static final int P_LOBBY = 1;
    public static final int P_COUNTDOWN = 2;
    public static final int P_RUNNING = 3;
    public static final int P_ENDED = 4;

    /** Passive lobby roster entry. */
    public record Entry(String name, int team, boolean ready, int lives, int tags, boolean out) {}

    /** Full lobby + config + (summary) match snapshot; at most 64 entries are read back. */
    public record LobbyPayload(BlockPos pos, boolean open, boolean ffa, int lives, int seconds, int radius,
                               int phase, int remaining, int bases, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<LobbyPayload> TYPE = new Type<>(id("laser_tag_lobby"));
        /**
         * Several counters are clamped to zero before writing, so a negative remaining, bases,
         * lives or tags value reaches the client as 0. Phase, lives, seconds and radius at the top
         * level are written unclamped.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LobbyPayload> CODEC = StreamCodec.of((buf, p) -> {
            BlockPos.STREAM_CODEC.encode(buf, p.pos);
            buf.writeBoolean(p.open);
            buf.writeBoolean(p.ffa);
            buf.writeVarInt(p.lives);
            buf.writeVarInt(p.seconds);
            buf.writeVarInt(p.radius);
            buf.writeVarInt(p.phase);
            buf.writeVarInt(Math.max(0, p.remaining));
            buf.writeVarInt(Math.max(0, p.bases));
            buf.writeVarInt(p.entries.size());
            for (Entry e : p.entries) {
                // Entry names are written with a 40-character limit, and the decoder reads them
                // with the same limit, so both sides must keep that bound in step.
                buf.writeUtf(e.name, 40);
                buf.writeVarInt(e.team);
                buf.writeBoolean(e.ready);
                buf.writeVarInt(Math.max(0, e.lives));
                buf.writeVarInt(Math.max(0, e.tags));
                buf.writeBoolean(e.out);
            }
        }, buf -> {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            boolean open = buf.readBoolean();
            boolean ffa = buf.readBoolean();
            int lives = buf.readVarInt();
            int seconds = buf.readVarInt();
            int radius = buf.readVarInt();
            int phase = buf.readVarInt();
            int remaining = buf.readVarInt();
            int bases = buf.readVarInt();
            // Because n is capped here, the list built below never holds more than 64 entries,
            // whatever count was written.
            int n = Math.min(64, buf.readVarInt());
            List<Entry> e = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                e.add(new Entry(buf.readUtf(40), buf.readVarInt(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
            }
            return new LobbyPayload(pos, open, ffa, lives, seconds, radius, phase, remaining, bases, e);
        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Match state for the viewing player plus match summary and base marker. */
    public record StatePayload(BlockPos pos, int phase, boolean ffa, boolean practice, int team, int lives,
                               int maxLives, boolean out, int disabledTicks, int shieldTicks, int remainingTicks,
                               int countdownTicks, int tags, int aliveA, int aliveB, BlockPos base, boolean hasBase)
            implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("laser_tag_state"));
        /**
         * Fields are written in declaration order, which is the argument order the decoder lambda
         * below relies on. All counters and tick values except phase and team are clamped to zero.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of((buf, q) -> {
            BlockPos.STREAM_CODEC.encode(buf, q.pos);
            buf.writeVarInt(q.phase);
            buf.writeBoolean(q.ffa);
            buf.writeBoolean(q.practice);
            buf.writeVarInt(q.team);
            buf.writeVarInt(Math.max(0, q.lives));
            buf.writeVarInt(Math.max(0, q.maxLives));
            buf.writeBoolean(q.out);
            buf.writeVarInt(Math.max(0, q.disabledTicks));
            buf.writeVarInt(Math.max(0, q.shieldTicks));
            buf.writeVarInt(Math.max(0, q.remainingTicks));
            buf.writeVarInt(Math.max(0, q.countdownTicks));
            buf.writeVarInt(Math.max(0, q.tags));
            buf.writeVarInt(Math.max(0, q.aliveA));
            buf.writeVarInt(Math.max(0, q.aliveB));
            // The base position is always encoded, even when hasBase is false, so base must be
            // non-null; the client should consult hasBase before using it.
            BlockPos.STREAM_CODEC.encode(buf, q.base);
            buf.writeBoolean(q.hasBase);
        }, buf -> new StatePayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Bit flags OR-ed into RosterPayload.flags. For example, a disabled and shielded combatant
     * carries 1 | 4 = 5.
     */
    public static final int F_DISABLED = 1;
    public static final int F_OUT = 2;
    public static final int F_SHIELD = 4;
    public static final int F_GLOW = 8;

    /** Combatant entity ids, teams and flags packed as parallel arrays. */
    public record RosterPayload(BlockPos pos, int[] entityIds, int[] teams, int[] flags) implements CustomPacketPayload {
        public static final Type<RosterPayload> TYPE = new Type<>(id("laser_tag_roster"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RosterPayload> CODEC = StreamCodec.of((buf, q) -> {
            BlockPos.STREAM_CODEC.encode(buf, q.pos);
            // The count comes from entityIds alone and teams and flags are indexed up to it, so
            // both must be at least as long as entityIds.
            int n = q.entityIds.length;
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                buf.writeVarInt(q.entityIds[i]);
                buf.writeVarInt(q.teams[i]);
                buf.writeVarInt(q.flags[i]);
            }
        }, buf -> {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            // As with the lobby list, the decoder keeps at most 64 combatants.
            int n = Math.min(64, buf.readVarInt());
            int[] ids = new int[n];
            int[] teams = new int[n];
            int[] flags = new int[n];
            for (int i = 0; i < n; i++) {
                ids[i] = buf.readVarInt();
                teams[i] = buf.readVarInt();
                flags[i] = buf.readVarInt();
            }
            return new RosterPayload(pos, ids, teams, flags);
        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Laser beam from a shooter between two points. */
    public record BeamPayload(int shooter, float fx, float fy, float fz, float tx, float ty, float tz, int color,
                              boolean hit) implements CustomPacketPayload {
        public static final Type<BeamPayload> TYPE = new Type<>(id("laser_tag_beam"));
        /**
         * Both endpoints are written as single-precision floats, and the colour as a fixed
         * four-byte int, so all 32 bits round-trip unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BeamPayload> CODEC = StreamCodec.of((buf, q) -> {
            buf.writeVarInt(q.shooter);
            buf.writeFloat(q.fx); buf.writeFloat(q.fy); buf.writeFloat(q.fz);
            buf.writeFloat(q.tx); buf.writeFloat(q.ty); buf.writeFloat(q.tz);
            buf.writeInt(q.color);
            buf.writeBoolean(q.hit);
        }, buf -> new BeamPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Event kinds carried in EventPayload.kind. What value, value2 and text mean depends on the
     * kind.
     */
    public static final int E_HIT = 1;
    public static final int E_TAG = 2;
    public static final int E_RECHARGED = 3;
    public static final int E_OVERHEAT = 4;
    public static final int E_OUT = 5;
    public static final int E_DENIED = 6;
    public static final int E_END = 7;
    public static final int E_COUNT = 8;
    public static final int E_GO = 9;
    public static final int E_LEFT = 10;

    /** One-shot message. */
    public record EventPayload(int kind, int value, int value2, String text) implements CustomPacketPayload {
        public static final Type<EventPayload> TYPE = new Type<>(id("laser_tag_event"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EventPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EventPayload::kind,
                ByteBufCodecs.INT, EventPayload::value,
                ByteBufCodecs.INT, EventPayload::value2,
                ByteBufCodecs.stringUtf8(64), EventPayload::text,
                EventPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One-shot flash on an entity. */
    public record FlashPayload(int entityId, int color, int ticks) implements CustomPacketPayload {
        public static final Type<FlashPayload> TYPE = new Type<>(id("laser_tag_flash"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FlashPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FlashPayload::entityId,
                ByteBufCodecs.INT, FlashPayload::color,
                ByteBufCodecs.VAR_INT, FlashPayload::ticks,
                FlashPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Convenience sender for a one-shot event. */
    public static void event(ServerPlayer player, int kind, int value, int value2, String text) {
        ServerPlayNetworking.send(player, new EventPayload(kind, value, value2, text));
    }

    /**
     * Registers exactly one client-to-server type, ActionPayload, and six server-to-client types,
     * then installs the only receiver, the one for actions.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ActionPayload.TYPE, ActionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LobbyPayload.TYPE, LobbyPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RosterPayload.TYPE, RosterPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BeamPayload.TYPE, BeamPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EventPayload.TYPE, EventPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FlashPayload.TYPE, FlashPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (payload, context) -> {
            // The player is read from the context while still in the network callback. The manager
            // call is then queued with the server's execute so it runs on the server thread rather
            // than on the networking thread.
            ServerPlayer player = context.player();
            context.server().execute(() -> LaserTagManager.action(player, payload.pos(), payload.action(), payload.value()));
        });
    }
}
