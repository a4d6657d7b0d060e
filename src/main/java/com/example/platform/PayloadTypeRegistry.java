package com.example.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * {@code PayloadTypeRegistry} equivalent.
 */
public final class PayloadTypeRegistry {

    /** Payload types travelling server-to-client play packets. */
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    /** Payload types travelling client-to-server play packets. */
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();

    /** A registered payload type and its codec. */
    public record Entry<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
    }

    /**
     * Keyed by payload id; the map returned by entries() is live, so later registrations show up
     * in it.
     */
    private final Map<ResourceLocation, Entry<?>> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    /** The server-to-client registry. */
    public static PayloadTypeRegistry playS2C() {
        // The registry for payloads sent from server to client.
        return S2C;
    }

    /** The client-to-server registry. */
    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    /** Registers the payload type and its codec. */
    public <T extends CustomPacketPayload> PayloadTypeRegistry register(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Duplicate ids within one direction are rejected; the same id may still appear in both
        // directions.
        if (entries.putIfAbsent(type.id(), new Entry<>(type, codec)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    /** Read by the loader glue when payload handlers are registered. */
    public Map<ResourceLocation, Entry<?>> entries() {
        return entries;
    }
}
