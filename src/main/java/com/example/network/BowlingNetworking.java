/*
 * Declares the bowling lane state payload and registers its codec for server-to-client play
 * traffic only, so this class on its own neither sends nor receives anything.
 */
package com.example.network;

import com.example.platform.PayloadTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class BowlingNetworking {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Server -> client: the player's bowling state at this lane. */
    public record StatePayload(BlockPos pos, boolean active, int score, int strikes, int tickets, int rank)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(id("bowling_state"));
        /**
         * Counters use VAR_INT, which is short for small non-negative values, while rank is a
         * fixed four-byte INT, so any int, negative ones included, takes the same space.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.BOOL, StatePayload::active,
                ByteBufCodecs.VAR_INT, StatePayload::score,
                ByteBufCodecs.VAR_INT, StatePayload::strikes,
                ByteBufCodecs.VAR_INT, StatePayload::tickets,
                ByteBufCodecs.INT, StatePayload::rank,
                StatePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private BowlingNetworking() {}

    /** Registers bowling UI payloads. */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
    }
}
