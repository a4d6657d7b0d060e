/*
 * Turns a coin pusher simulation into a compact state payload and sends it to players within
 * range. Each coin is packed into one long and each falling coin into one int by fixed bit
 * layouts, and matching static decoders unpack them on the reading side. HUD values travel as a
 * plain int list indexed by the HUD_ slot constants. packAll builds the coin list, and broadcast
 * delivers a ready payload to every nearby player who can receive it.
 */
package com.example.network;

import com.example.arcade.CoinPusherSim;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Packs coin pusher state into compact values and broadcasts it to nearby players.
 */
public final class CoinPusherNetworking {
    /** Wire codecs for the packed coin list and the packed int lists. */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(512)).cast();
    /**
     * Decoding caps the coin list at 512 entries and each int list at 256; cast() adapts the plain
     * ByteBuf codecs to the registry-aware buffer the payload codec uses.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)).cast();

    /** Server -> client: the pusher's packed coins, packed falls and HUD values. */
    public record StatePayload(
            BlockPos pos,
            long tick,
            boolean active,
            List<Long> coins,
            List<Integer> falls,
            List<Integer> hud) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "minigamesarcade", "coin_pusher_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.VAR_LONG, StatePayload::tick,
                ByteBufCodecs.BOOL, StatePayload::active,
                LONGS, StatePayload::coins,
                INTS, StatePayload::falls,
                INTS, StatePayload::hud,
                StatePayload::new);

        /**
         * A slot beyond the end of the list reads as 0, so a shorter HUD list still decodes
         * cleanly.
         */
        public int hud(int slot) {
            return slot < hud.size() ? hud.get(slot) : 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Slots of the HUD list. */
    public static final int HUD_WON = 0;
    public static final int HUD_METER = 1;
    public static final int HUD_SHOWER = 2;
    public static final int HUD_PENDING = 3;
    public static final int HUD_NEXT = 4;
    public static final int HUD_FLASH = 5;

    /** Values of the {@link #HUD_FLASH} slot. */
    public static final int FLASH_NONE = 0;
    public static final int FLASH_AVALANCHE = 1;

    private CoinPusherNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
    }

    /**
     * Bit map:
     *
     * <pre>
     * layer   y*16    x*16   timer  level   type    id
     * [47..48][35..46][23..34][20..22][18..19][16..17][0..15]
     * </pre>
     *
     * Positions are clamped to 0..4095 sixteenths; the timer is capped at 7.
     */
    public static long pack(CoinPusherSim sim, CoinPusherSim.Coin c) {
        // Positions become whole sixteenths clamped to 12 bits: x 1.5 becomes 24, anything below 0
        // becomes 0 and anything above 255.9375 becomes 4095.
        long x = Math.max(0, Math.min(4095, Math.round(c.x * 16.0)));
        long y = Math.max(0, Math.min(4095, Math.round(c.y * 16.0)));
        // Each field is masked before it is shifted, so larger values cannot spill into
        // neighbouring fields; only the low 16 bits of id survive. The packed value fits in bits
        // 0..48, which VAR_LONG writes in at most 7 bytes.
        return (c.id & 0xFFFFL)
                | ((long) (c.type & 3) << 16)
                | ((long) (c.level & 3) << 18)
                | ((long) (Math.min(7, sim.timer(c)) & 7) << 20)
                | (x << 23)
                | (y << 35)
                | ((long) (c.layer & 3) << 47);
    }

    /**
     * Each decoder reverses pack with the same shift and mask, so positions come back as the
     * clamped sixteenth; 24 reads back as 1.5.
     */
    public static int layer(long v) { return (int) ((v >>> 47) & 3); }
    /** Bits 0..15, kept whole. */
    public static int id(long v) { return (int) (v & 0xFFFFL); }
    public static int type(long v) { return (int) ((v >>> 16) & 3); }
    public static int level(long v) { return (int) ((v >>> 18) & 3); }
    public static int timer(long v) { return (int) ((v >>> 20) & 7); }
    public static double x(long v) { return ((v >>> 23) & 0xFFF) / 16.0; }
    public static double y(long v) { return ((v >>> 35) & 0xFFF) / 16.0; }

    /** x*16 in bits 0..11, type in bits 12..13, win flag in bit 14. */
    public static int packFall(CoinPusherSim.Fall f) {
        // Uses the same 12-bit clamp of sixteenths as pack; type and the win flag fill bits 12 to
        // 14, so a value never needs more than 15 bits.
        int x = (int) Math.max(0, Math.min(4095, Math.round(f.x() * 16.0)));
        return x | ((f.type() & 3) << 12) | ((f.win() ? 1 : 0) << 14);
    }

    public static double fallX(int v) { return (v & 0xFFF) / 16.0; }
    public static int fallType(int v) { return (v >>> 12) & 3; }
    public static boolean fallWin(int v) { return ((v >>> 14) & 1) != 0; }

    /** Every coin the simulation holds, packed. */
    public static List<Long> packAll(CoinPusherSim sim) {
        List<Long> out = new ArrayList<>(sim.coins.size());
        for (CoinPusherSim.Coin c : sim.coins) {
            out.add(pack(sim, c));
        }
        return out;
    }

    public static void broadcast(ServerLevel level, BlockPos pos, StatePayload payload) {
        // The range check uses squared distance against 40 squared from the point one block above
        // the block's centre, which avoids a square root; the same payload instance goes to each
        // player in range.
        double r = 40.0;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) < r * r
                    && ServerPlayNetworking.canSend(p, StatePayload.TYPE)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }
}
