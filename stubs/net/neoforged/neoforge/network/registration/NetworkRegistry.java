// Stand-in for NeoForge's NetworkRegistry (host, not rebuilt): registered payloads by direction; encodes, decodes and hands a payload to its handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    /** The server player whose client is connected in this JVM; client-bound handlers run only for it. */
    @org.jetbrains.annotations.Nullable public static Player clientPlayer;

    private NetworkRegistry() {
    }

    /** One registered payload: its type, codec and handler. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    static <T extends CustomPacketPayload> void register(PacketFlow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Registration<?>> map = flow.isClientbound() ? TO_CLIENT : TO_SERVER;
        if (map.putIfAbsent(type.id(), new Registration<>(type, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice for " + flow);
        }
    }

    public static boolean hasChannel(PacketFlow flow, ResourceLocation id) {
        return (flow.isClientbound() ? TO_CLIENT : TO_SERVER).containsKey(id);
    }

    /**
     * Delivers a payload as the network would: encodes it with its registered codec into a netty buffer,
     * decodes it again, then runs the handler with a context of this direction and player (a client-bound one only
     * for the player whose client is connected). Returns the decoded copy.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CustomPacketPayload deliver(PacketFlow flow, CustomPacketPayload payload, Player player,
                                              RegistryAccess registryAccess) {
        ResourceLocation id = payload.type().id();
        Registration reg = (flow.isClientbound() ? TO_CLIENT : TO_SERVER).get(id);
        if (reg == null) throw new IllegalStateException("Payload " + id + " is not registered for " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        reg.codec().encode(buf, payload);
        CustomPacketPayload copy = (CustomPacketPayload) reg.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        IPayloadContext context = new IPayloadContext() {
            @Override
            public PacketFlow flow() {
                return flow;
            }

            @Override
            public Player player() {
                return player;
            }
        };
        if (!flow.isClientbound() || player == clientPlayer) reg.handler().handle(copy, context);
        return copy;
    }
}
