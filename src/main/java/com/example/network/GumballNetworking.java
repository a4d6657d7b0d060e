package com.example.network;

import com.example.platform.PayloadTypeRegistry;
import com.example.platform.PlayerLookup;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Wire format for gum bubbles. The server tells every client tracking an
 * entity that it blew a bubble and what color it is.
 */
public final class GumballNetworking {
    private GumballNetworking() {
    }

    /** S->C: this entity blew a bubble in this color. */
    public record BubblePayload(int entityId, int rgb) implements CustomPacketPayload {
        public static final Type<BubblePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "gum_bubble"));

        public static final StreamCodec<RegistryFriendlyByteBuf, BubblePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, BubblePayload::entityId,
                ByteBufCodecs.INT, BubblePayload::rgb,
                BubblePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only the server-to-client direction is registered, because no packet flows back from
     * clients.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(BubblePayload.TYPE, BubblePayload.CODEC);
    }

    /**
     * Sends the bubble to everyone tracking the entity, plus {@code self}
     * when given.
     */
    public static void blowBubble(LivingEntity entity, int rgb, @Nullable ServerPlayer self) {
        // One payload object is built and sent to every recipient.
        BubblePayload payload = new BubblePayload(entity.getId(), rgb);
        // This loop covers players tracking the entity. The optional self, for example the entity
        // itself when it is a player, is sent to separately below.
        for (ServerPlayer p : PlayerLookup.tracking(entity)) {
            ServerPlayNetworking.send(p, payload);
        }
        // When self is null, only the tracking players get the bubble.
        if (self != null) {
            ServerPlayNetworking.send(self, payload);
        }
    }
}
