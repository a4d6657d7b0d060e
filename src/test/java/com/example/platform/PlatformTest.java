/*
 * Drives NeoPlatform through the NeoForge events it binds to and checks what a caller would see. A
 * private mod bus is handed to NeoPlatform.init once for the class. One test posts RegisterEvent
 * for each registry in GameData's registration order and counts the init callback. Another
 * registers three UseBlockCallback listeners and clicks a block. The last registers payload types
 * and receivers, posts RegisterPayloadHandlersEvent, then sends a payload from the client side and
 * follows the reply.
 */
package com.example.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The loader glue as NeoForge drives it: registration, clicks and payloads. */
class PlatformTest {

    /**
     * Two small payloads of one var-int each: Ping is registered client-to-server, Pong
     * server-to-client.
     */
    record Ping(int value) implements CustomPacketPayload {
        static final Type<Ping> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "test_ping"));
        static final StreamCodec<ByteBuf, Ping> CODEC = ByteBufCodecs.VAR_INT.map(Ping::new, Ping::value);

        @Override
        public Type<Ping> type() {
            return TYPE;
        }
    }

    record Pong(int value) implements CustomPacketPayload {
        static final Type<Pong> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "test_pong"));
        static final StreamCodec<ByteBuf, Pong> CODEC = ByteBufCodecs.VAR_INT.map(Pong::new, Pong::value);

        @Override
        public Type<Pong> type() {
            return TYPE;
        }
    }

    private static final IEventBus MOD_BUS = BusBuilder.builder().build();
    private static int initCalls;

    @BeforeAll
    static void bind() {
        NeoPlatform.init(MOD_BUS, () -> initCalls++);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void postRegisterEvent(ResourceLocation id) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
        MOD_BUS.post(new RegisterEvent((ResourceKey) ResourceKey.createRegistryKey(id), registry));
    }

    @Test
    void onInitializeRunsOnceAtTheLastRegistryInOrder() {
        List<ResourceLocation> order = GameData.getRegistrationOrder();
        // Posting every registry but the last must leave the callback unrun, and the last one runs
        // it.
        for (ResourceLocation id : order.subList(0, order.size() - 1)) {
            postRegisterEvent(id);
        }
        assertEquals(0, initCalls);
        postRegisterEvent(order.get(order.size() - 1));
        assertEquals(1, initCalls);
        // Posting the last registry again leaves the count at one, so the callback runs once even
        // if the event repeats.
        postRegisterEvent(order.get(order.size() - 1));
        assertEquals(1, initCalls);
    }

    @Test
    void aRightClickStopsAtTheFirstListenerThatDoesNotPass() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"));
        List<String> calls = new ArrayList<>();
        // Listeners are called in registration order: PASS moves on, SUCCESS ends the chain and
        // becomes the click's result, so the third, which would return FAIL, never runs.
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
            calls.add("first");
            return InteractionResult.PASS;
        });
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
            calls.add("second");
            return InteractionResult.SUCCESS;
        });
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
            calls.add("third");
            return InteractionResult.FAIL;
        });
        BlockPos pos = new BlockPos(0, 64, 0);
        // An empty main hand clicking the top face of a block, at its centre.
        InteractionResult result = player.gameMode.useItemOn(player, server.overworld(), ItemStack.EMPTY,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        assertEquals(InteractionResult.SUCCESS, result);
        assertEquals(List.of("first", "second"), calls);
    }

    @Test
    void payloadsReachTheServerHandlerAndTheClientDispatcher() {
        // Payload types are registered with their codecs before the receivers and before the
        // registration event is posted.
        PayloadTypeRegistry.playC2S().register(Ping.TYPE, Ping.CODEC);
        PayloadTypeRegistry.playS2C().register(Pong.TYPE, Pong.CODEC);
        List<Object> heard = new ArrayList<>();
        ServerPlayNetworking.registerGlobalReceiver(Ping.TYPE, (payload, context) -> {
            heard.add(payload);
            heard.add(context.player());
            // The server receiver records the payload and the sending player, then answers with
            // the value plus one.
            ServerPlayNetworking.send(context.player(), new Pong(payload.value() + 1));
        });
        // The client dispatcher records each payload it is handed, so the Pong shows up third in
        // heard.
        NeoPlatform.setClientDispatcher(d -> heard.add(d.payload()));
        MOD_BUS.post(new RegisterPayloadHandlersEvent());

        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Steve"));
        new ClientPacketListener(Minecraft.getInstance(), player).handleLogin();
        // Ping(41) should reach the receiver with this player, produce Pong(42) for the client
        // dispatcher, and leave Pong(42) as the only payload of that type sent on the connection.
        player.connection.receive(new Ping(41));

        assertEquals(new Ping(41), heard.get(0));
        assertSame(player, heard.get(1));
        assertEquals(new Pong(42), heard.get(2));
        assertEquals(List.of(new Pong(42)), player.connection.sentPayloads(Pong.TYPE));
    }
}
