/*
 * Declares the two server-to-client packets of the hoop cabinet and their codecs. StatePayload
 * carries the current game's score, counts, tickets and rank. FxPayload names a one-off effect by
 * one of the FX_ opcodes and adds two numbers. register() only registers the codecs; no packet
 * here goes from client to server, so no receivers are attached.
 */
package com.example.network;

import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class HoopNetworking {
    /** FX opcodes (S->C). */
    public static final int FX_SWISH = 0;
    /**
     * These opcodes go out as FxPayload.kind; their numbers are part of the wire format and must
     * match on both sides.
     */
    public static final int FX_BANK = 1;
    public static final int FX_MISS = 2;
    public static final int FX_START = 3;
    public static final int FX_MOVING = 4;
    public static final int FX_BUZZER = 5;
    public static final int FX_END = 6;
    public static final int FX_ON_FIRE = 7;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** S->C: the cabinet's current game state. */
    public record StatePayload(
            BlockPos pos,
            boolean active,
            int score,
            int baskets,
            int throwsMade,
            int tickets,
            int rank
    ) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(HoopNetworking.id("hoop_state"));
        /**
         * The seven fields are chained through StreamCodecCompat.composite, which decodes them in
         * the listed order into the constructor. rank uses the fixed four-byte INT instead of
         * VAR_INT, so a negative rank takes 4 bytes rather than the 5 a negative varint needs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.BOOL, StatePayload::active,
                ByteBufCodecs.VAR_INT, StatePayload::score,
                ByteBufCodecs.VAR_INT, StatePayload::baskets,
                ByteBufCodecs.VAR_INT, StatePayload::throwsMade,
                ByteBufCodecs.VAR_INT, StatePayload::tickets,
                ByteBufCodecs.INT, StatePayload::rank,
                StatePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S->C: a one-off effect of the given kind with the numbers behind it. */
    public record FxPayload(
            BlockPos pos,
            int kind,
            int points,
            int extra
    ) implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE = new Type<>(HoopNetworking.id("hoop_fx"));
        /**
         * kind holds an FX_ opcode; points and extra are varints whose meaning depends on that
         * kind.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, FxPayload::pos,
                ByteBufCodecs.VAR_INT, FxPayload::kind,
                ByteBufCodecs.VAR_INT, FxPayload::points,
                ByteBufCodecs.VAR_INT, FxPayload::extra,
                FxPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The private constructor blocks instances, since the class only holds constants, payload
     * records and register().
     */
    private HoopNetworking() {
    }

    /**
     * Registers both types as server-to-client so that each side knows their codecs.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
    }
}
