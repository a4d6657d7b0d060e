package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.CustomPrizes;
import com.example.block.PrizeCounterBlock;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerLifecycleEvents;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Custom prizes for the Prize Counter: the server syncs the custom-prize list to every player, and
 * operators can add / remove / restock custom prizes in-game from the counter screen. The server
 * checks op permission, the counter block and reach on every edit.
 */
public final class PrizeAdminNetworking {
    /** A full custom-prize list (host-authoritative); sent on join, after edits, and on datapack
     *  reload. {@code admin} tells whether THIS player sees/may use the editor. */
    public record SyncPayload(boolean replaceBuiltin, boolean admin,
                              List<CustomPrizes.Entry> entries) implements CustomPacketPayload {
        /**
         * Wire id is minigamesarcade:custom_prizes; client and server must agree on it or the
         * payload is dropped.
         */
        public static final Type<SyncPayload> TYPE = new Type<>(id("custom_prizes"));
        /**
         * Field order here is the wire order; decoding a list longer than MAX_SYNC fails, so
         * syncEntries must stay within 1024 entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, SyncPayload::replaceBuiltin,
                        ByteBufCodecs.BOOL, SyncPayload::admin,
                        CustomPrizes.Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SYNC)), SyncPayload::entries,
                        SyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Action codes travel as VAR_INT in AdminPayload; the client screen must send these same
     * numbers.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_RESTOCK = 2;
    /**
     * Kind tag for ShopResultPayload so the client can tell admin replies from shop replies.
     */
    public static final int KIND_ADMIN = 3;
    public static final int MAX_SYNC = 1024;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** C2S: admin edits, applied to the held main-hand stack for {@code add}. */
    public record AdminPayload(BlockPos pos, int action, String prize, int price,
                               String category, int stock) implements CustomPacketPayload {
        /**
         * Wire id is minigamesarcade:custom_prize_admin, distinct from the sync payload.
         */
        public static final Type<AdminPayload> TYPE = new Type<>(id("custom_prize_admin"));
        /**
         * Strings are bounded on decode: a prize id over 128 or a category over 32 characters
         * makes the packet fail to decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, AdminPayload::pos,
                        ByteBufCodecs.VAR_INT, AdminPayload::action,
                        ByteBufCodecs.stringUtf8(128), AdminPayload::prize,
                        ByteBufCodecs.VAR_INT, AdminPayload::price,
                        ByteBufCodecs.stringUtf8(32), AdminPayload::category,
                        ByteBufCodecs.VAR_INT, AdminPayload::stock,
                        AdminPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private PrizeAdminNetworking() {
    }

    /**
     * Must run once at startup; payload types are registered before the receiver that uses them.
     */
    public static void register() {
        CustomPrizes.register();
        PayloadTypeRegistry.playS2C().register(SyncPayload.TYPE, SyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AdminPayload.TYPE, AdminPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(AdminPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Network callbacks run off the main thread, so the edit is deferred to the server
            // thread where world and saved data may be touched.
            context.server().execute(() -> handleAdmin(player, payload));
        });

        // Push whenever a player joins; broadcast again after a datapack reload.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                sync(handler.player));
        // After a reload the cached list is dropped first so broadcast rebuilds it from the new
        // data.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            CustomPrizes.invalidateServer();
            broadcast(server);
        });
    }

    /**
     * The same check gates both the editor flag sent to clients and every edit.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return player.hasPermissions(2); // permission level 2 = ops / commands
    }

    /** Pushes the current custom-prize list to one player. */
    public static void sync(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The admin flag is per player, so each player gets a payload built for them.
        ServerPlayNetworking.send(player, new SyncPayload(CustomPrizes.replacesBuiltin(), isAdmin(player),
                CustomPrizes.syncEntries(server)));
    }

    /** Pushes the current custom-prize list to every connected player (after an edit or reload). */
    public static void broadcast(MinecraftServer server) {
        // The list is built once and shared by every payload in the loop; only the admin flag
        // differs.
        List<CustomPrizes.Entry> entries = CustomPrizes.syncEntries(server);
        boolean replace = CustomPrizes.replacesBuiltin();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, new SyncPayload(replace, isAdmin(p), entries));
        }
    }

    /**
     * Runs on the server thread; every check is repeated here because the client screen can send
     * any action for any position.
     */
    private static void handleAdmin(ServerPlayer player, AdminPayload payload) {
        MinecraftServer server = player.level().getServer();
        BlockPos pos = payload.pos();
        // Re-checked server-side: op permission, a real loaded Prize Counter, and reach.
        if (!isAdmin(player)) {
            // Result 2 marks a failure and 0 a success; the string is the message key shown to the
            // player.
            reply(player, ShopNetworking.RESULT_INVALID, "no_permission", 0);
            return;
        }
        // isLoaded is checked first so getBlockState never loads a chunk for a far-off position.
        if (!player.level().isLoaded(pos) || !(player.level().getBlockState(pos).getBlock() instanceof PrizeCounterBlock)
                || !ArcadeNetworking.inReach(player, pos)) {
            reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
            return;
        }
        switch (payload.action()) {
            case ACTION_ADD -> {
                ItemStack held = player.getMainHandItem();
                if (held.isEmpty()) {
                    // No stack to offer as a prize.
                    reply(player, ShopNetworking.RESULT_INVALID, "empty_hand", 0);
                    return;
                }
                // Cap on the number of admin-added prizes.
                if (CustomPrizes.adminCount(server) >= 512) {
                    reply(player, ShopNetworking.RESULT_INVALID, "full", 0);
                    return;
                }
                // The stack is read from the main hand on the server, not from the packet, so the
                // client cannot choose the item.
                CustomPrizes.Entry e = CustomPrizes.addAdmin(server, held, payload.price(),
                        payload.category(), payload.stock());
                MiniGamesArcade.LOGGER.info("{} added Prize Counter prize {} x{} for {} tickets ({})",
                        player.getName().getString(), held.getItem(), held.getCount(), e.price(), e.id());
                player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.6F); // "registered" chime
                reply(player, ShopNetworking.RESULT_OK, "added", e.price());
            }
            case ACTION_REMOVE -> {
                if (!CustomPrizes.removeAdmin(server, payload.prize())) {
                    reply(player, ShopNetworking.RESULT_INVALID, "not_found", 0);
                    return;
                }
                reply(player, ShopNetworking.RESULT_OK, "removed", 0);
            }
            case ACTION_RESTOCK -> {
                // Restock reports success even when the prize id matches nothing.
                CustomPrizes.restock(server, payload.prize());
                reply(player, ShopNetworking.RESULT_OK, "restocked", 0);
            }
            default -> {
                reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
                return;
            }
        }
        // Only reached on success; every failure branch returns before this so no broadcast is
        // sent.
        broadcast(server); // add / remove / restock all change what everyone should see
    }

    private static void reply(ServerPlayer player, int result, String what, int amount) {
        ServerPlayNetworking.send(player, new ShopNetworking.ShopResultPayload(
                KIND_ADMIN, result, what, amount));
    }
}
