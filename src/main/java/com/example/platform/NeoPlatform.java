/*
 * Connects the common mod to NeoForge: the mod's onInitialize runs once, during the RegisterEvent
 * for the last registry in registration order, so every earlier registry is already open when it
 * runs. Then init subscribes listeners on the mod bus and on NeoForge.EVENT_BUS. Each listener
 * turns a NeoForge event into calls on the listeners queued in this package's static holders, such
 * as tick, lifecycle, player, interaction, break, command, loot, trade and reload events. Payload
 * types queued in PayloadTypeRegistry are registered with NeoForge under their own ids. Incoming
 * payloads pass through dispatch, which sends them either to the client dispatcher or to a server
 * handler. All state is static, so init is meant to be called once.
 */
package com.example.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Loader glue for NeoForge. Runs the common mod's {@code onInitialize()} while
 * the last registry in registration order is being populated, and translates
 * the Fabric-style events the mod uses onto NeoForge events.
 */
public final class NeoPlatform {

    /** A client-bound payload handed to the client dispatcher. */
    public record ClientDispatch(CustomPacketPayload payload, IPayloadContext context) {
    }

    /**
     * Set to true only by the RegisterEvent listener and never reset. It keeps onInitialize from
     * running twice.
     */
    private static boolean initialized;
    /**
     * Stays null until the client module calls setClientDispatcher, and client-bound payloads that
     * arrive before then are dropped.
     */
    @Nullable private static Consumer<ClientDispatch> clientDispatcher;
    /**
     * Cached id of the final entry in the registration order, filled in on the first call to
     * lastRegistry().
     */
    @Nullable private static ResourceLocation lastRegistry;

    private NeoPlatform() {
    }

    /**
     * Walks the whole registration order and keeps the last id it sees, then caches it. If the
     * order is empty, the result is null and the init listener below never matches.
     */
    private static ResourceLocation lastRegistry() {
        if (lastRegistry == null) {
            for (ResourceLocation id : GameData.getRegistrationOrder()) {
                lastRegistry = id;
            }
        }
        return lastRegistry;
    }

    /** Lets the client module receive client-bound payload dispatches. */
    public static void setClientDispatcher(Consumer<ClientDispatch> dispatcher) {
        // Replaces any earlier dispatcher. Only one client dispatcher is held at a time.
        clientDispatcher = dispatcher;
    }

    public static boolean initialized() {
        return initialized;
    }

    /** Wires the event translations and the common-init callback. */
    public static void init(IEventBus modBus, ModInitializer main) {
        // Run onInitialize() once, when RegisterEvent fires for the last
        // registry in registration order.
        modBus.addListener(EventPriority.LOWEST, RegisterEvent.class, e -> {
            // LOWEST priority puts this after the other mod-bus listeners for the same registry
            // event. The initialized check stops a second run if that event fires again.
            if (initialized || !e.getRegistryKey().location().equals(lastRegistry())) {
                return;
            }
            initialized = true;
            main.onInitialize();
        });
        modBus.addListener(RegisterPayloadHandlersEvent.class, NeoPlatform::registerPayloads);
        // Each queued builder is built here into its final AttributeSupplier and put on the event.
        modBus.addListener(EntityAttributeCreationEvent.class, e ->
                FabricDefaultAttributeRegistry.PENDING.forEach((type, builder) -> e.put(type, builder.build())));

        IEventBus bus = NeoForge.EVENT_BUS;
        // Pre maps to the start-of-tick listeners and Post to the end-of-tick ones, and each gets
        // the running server.
        bus.addListener(ServerTickEvent.Pre.class, e -> ServerTickEvents.START_SERVER_TICK.listeners()
                .forEach(l -> l.onStartTick(e.getServer())));
        bus.addListener(ServerTickEvent.Post.class, e -> ServerTickEvents.END_SERVER_TICK.listeners()
                .forEach(l -> l.onEndTick(e.getServer())));
        bus.addListener(ServerAboutToStartEvent.class, e -> ServerLifecycleEvents.SERVER_STARTING.listeners()
                .forEach(l -> l.onServerStarting(e.getServer())));
        bus.addListener(ServerStartedEvent.class, e -> ServerLifecycleEvents.SERVER_STARTED.listeners()
                .forEach(l -> l.onServerStarted(e.getServer())));
        bus.addListener(ServerStoppingEvent.class, e -> ServerLifecycleEvents.SERVER_STOPPING.listeners()
                .forEach(l -> l.onServerStopping(e.getServer())));
        bus.addListener(ServerStoppedEvent.class, e -> ServerLifecycleEvents.SERVER_STOPPED.listeners()
                .forEach(l -> l.onServerStopped(e.getServer())));
        bus.addListener(OnDatapackSyncEvent.class, e -> {
            // A sync to one player, such as on login, has a non-null player and is skipped, so
            // END_DATA_PACK_RELOAD only fires after a reload. The success flag passed on is always
            // true.
            if (e.getPlayer() == null) { // synced for everyone: the reload finished
                MinecraftServer server = e.getPlayerList().getServer();
                ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners().forEach(l ->
                        l.endDataPackReload(server, server.getResourceManager(), true));
            }
        });
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            Player entity = e.getEntity();
            if (entity instanceof ServerPlayer sp) {
                // The second argument of onPlayReady is always passed as null here. Non-server
                // players are ignored.
                ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(sp.connection, null, sp.server));
            }
        });
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            Player entity = e.getEntity();
            if (entity instanceof ServerPlayer sp) {
                ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(sp.connection, sp.server));
            }
        });
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, e -> {
            Player entity = e.getEntity();
            if (entity instanceof ServerPlayer sp) {
                ServerPlayerEvents.AFTER_RESPAWN.listeners().forEach(l -> l.afterRespawn(sp, sp, e.isEndConquered()));
            }
        });
        bus.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
            Player entity = e.getEntity();
            if (entity instanceof ServerPlayer sp) {
                // Both level keys are resolved through the player's server before the listeners
                // are called.
                ServerLevel from = sp.server.getLevel(e.getFrom());
                ServerLevel to = sp.server.getLevel(e.getTo());
                ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.listeners()
                        .forEach(l -> l.afterChangeWorld(sp, from, to));
            }
        });
        bus.addListener(PlayerInteractEvent.RightClickBlock.class, e -> {
            for (UseBlockCallback.Callback l : UseBlockCallback.EVENT.listeners()) {
                // Listeners are asked in turn. The first result that is not PASS cancels the
                // NeoForge event and becomes its cancellation result, and the listeners after it
                // are not called.
                InteractionResult r = l.interact(e.getEntity(), e.getLevel(), e.getHand(), e.getHitVec());
                if (r != InteractionResult.PASS) {
                    e.setCanceled(true);
                    e.setCancellationResult(r);
                    return;
                }
            }
        });
        bus.addListener(PlayerInteractEvent.LeftClickBlock.class, e -> {
            // Left-click events also arrive for actions other than START. Filtering them keeps a
            // held click from firing the callback again and again.
            if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
                return; // only the start of a click fires the callback
            }
            for (AttackBlockCallback.Callback l : AttackBlockCallback.EVENT.listeners()) {
                if (l.interact(e.getEntity(), e.getLevel(), e.getHand(),
                        e.getPos(), e.getFace()) != InteractionResult.PASS) {
                    // Unlike the right-click case, no cancellation result is set; the event is
                    // only cancelled.
                    e.setCanceled(true);
                    return;
                }
            }
        });
        // BEFORE may cancel the break; AFTER runs as a later server task, and
        // only if the block at the position actually changed.
        bus.addListener(EventPriority.LOWEST, BlockEvent.BreakEvent.class, NeoPlatform::onBreak);
        bus.addListener(RegisterCommandsEvent.class, e -> CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection())));
        bus.addListener(LootTableLoadEvent.class, e -> {
            // NeoForge gives only the table's id, so the key is rebuilt in the loot table
            // registry.
            ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, e.getName());
            LootTableEvents.TableBuilder builder = new LootTableEvents.TableBuilder(e.getTable());
            LootTableEvents.LootTableSource source =
                    new LootTableEvents.LootTableSource(e.getName().getNamespace().equals("minecraft"));
            // Every listener gets the same builder, so pools added by one listener stay on the
            // table for the next.
            LootTableEvents.MODIFY.listeners().forEach(l ->
                    l.modifyLootTable(key, builder, source, e.getRegistries()));
        });
        bus.addListener(VillagerTradesEvent.class, e -> TradeOfferHelper.apply(e.getType(), e.getTrades()));
        // Each queued factory is called again on every AddReloadListenerEvent with that event's
        // registry access, and the listener it returns is added.
        bus.addListener(AddReloadListenerEvent.class, e -> ResourceManagerHelper.SERVER
                .forEach(f -> e.addListener(f.apply(e.getRegistryAccess()))));
    }

    /**
     * Runs BEFORE listeners at once and can cancel the break. AFTER listeners are put off to a
     * server task, so they see the world once the break has been applied.
     */
    private static void onBreak(BlockEvent.BreakEvent e) {
        // Breaks without a player, or on a level that is not a Level, skip both phases.
        if (!(e.getLevel() instanceof Level level) || e.getPlayer() == null) {
            return;
        }
        Player player = e.getPlayer();
        // An immutable copy, because the position is read again later inside the queued task.
        BlockPos pos = e.getPos().immutable();
        BlockState state = e.getState();
        // Read before the break happens, since the block entity may be gone once the block is
        // removed.
        BlockEntity be = level.getBlockEntity(pos);
        for (var l : PlayerBlockBreakEvents.BEFORE.listeners()) {
            // The first false cancels the break. Later BEFORE listeners are not asked, and no
            // AFTER task is queued.
            if (!l.beforeBlockBreak(level, player, pos, state, be)) {
                e.setCanceled(true);
                return;
            }
        }
        // No task is queued when nothing listens for AFTER, or when the level has no server.
        if (PlayerBlockBreakEvents.AFTER.listeners().isEmpty() || level.getServer() == null) {
            return;
        }
        var server = level.getServer();
        // The task is stamped with the current tick count and handed to the server's task queue,
        // so it runs on the server thread after this event has finished.
        server.tell(new TickTask(server.getTickCount(), () -> {
            // If the state at the position is still the captured one, the break did not happen
            // (for example, another listener cancelled it), so AFTER is skipped.
            if (level.getBlockState(pos) != state) {
                PlayerBlockBreakEvents.AFTER.listeners()
                        .forEach(l -> l.afterBlockBreak(level, player, pos, state, be));
            }
        }));
    }

    /** Mirrors every player-facing payload registration onto same-id NeoForge payloads. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads share one versioned registrar. It is marked optional, so the payloads do
        // not have to be present on the other side of the connection.
        PayloadRegistrar registrar = event.registrar("minigamesarcade").versioned("1").optional();
        Map<ResourceLocation, PayloadTypeRegistry.Entry<?>> s2c = PayloadTypeRegistry.playS2C().entries();
        Map<ResourceLocation, PayloadTypeRegistry.Entry<?>> c2s = PayloadTypeRegistry.playC2S().entries();
        // The union of both directions' ids lets an id that is in both maps be registered once
        // instead of twice.
        Set<ResourceLocation> ids = new HashSet<>(s2c.keySet());
        ids.addAll(c2s.keySet());
        for (ResourceLocation id : ids) {
            // When an id is in both maps, the server-to-client entry supplies the type and codec.
            PayloadTypeRegistry.Entry entry = s2c.containsKey(id) ? s2c.get(id) : c2s.get(id);
            boolean toClient = s2c.containsKey(id);
            boolean toServer = c2s.containsKey(id);
            // For example, an id found in both maps becomes bidirectional, one found only in S2C
            // becomes playToClient, and one only in C2S becomes playToServer.
            if (toClient && toServer) {
                registrar.playBidirectional(entry.type(), entry.codec(), NeoPlatform::dispatch);
            } else if (toClient) {
                registrar.playToClient(entry.type(), entry.codec(), NeoPlatform::dispatch);
            } else {
                registrar.playToServer(entry.type(), entry.codec(), NeoPlatform::dispatch);
            }
        }
    }

    /**
     * Client-bound payloads go to the client dispatcher; server-bound ones go
     * to the handler registered in {@code ServerPlayNetworking}.
     */
    @SuppressWarnings("unchecked")
    private static void dispatch(CustomPacketPayload payload, IPayloadContext context) {
        // The direction comes from the packet flow, not from the payload type, because
        // bidirectional payloads share this one handler.
        if (context.flow().isClientbound()) {
            if (clientDispatcher != null) {
                clientDispatcher.accept(new ClientDispatch(payload, context));
            }
            return;
        }
        // Handlers are looked up by the payload type's id. A payload with no handler, or with no
        // ServerPlayer in the context, is ignored.
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.HANDLERS.get(payload.type().id());
        if (handler != null && context.player() instanceof ServerPlayer player) {
            // The handler gets a small context that exposes the sending player and that player's
            // server.
            handler.receive(payload, new ServerPlayNetworking.Context() {
                @Override
                public ServerPlayer player() {
                    return player;
                }

                @Override
                public MinecraftServer server() {
                    return player.server;
                }
            });
        }
    }
}
