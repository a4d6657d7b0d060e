/*
 * Carries the leaderboard wall configuration between server and client. openConfig resolves the
 * clicked sign and its controller, checks permission, and sends the controller's position,
 * settings and wall size to the player. The client answers with a SaveConfigPayload. On the server
 * thread, save re-resolves the blocks, re-checks distance and permission, and passes the new
 * settings to LeaderboardBlockEntity.applyConfig. Both directions act on the controller found
 * through the clicked block entity's controllerPos.
 */
package com.example.network;

import com.example.block.entity.LeaderboardBlockEntity;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class LeaderboardNetworking {
    private LeaderboardNetworking() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * The server-to-client form adds wallW and wallH, which the save payload does not send back.
     * Its eight fields are built with StreamCodecCompat.composite, while the six-field save
     * payload uses StreamCodec.composite directly.
     */
    public record OpenConfigPayload(BlockPos pos, String games, int rows, int scope, int theme, int cycle, int wallW, int wallH) implements CustomPacketPayload {
        public static final Type<OpenConfigPayload> TYPE = new Type<>(id("leaderboard_open"));
        /**
         * Field order here defines the wire layout, and the games string is limited to 512
         * characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenConfigPayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC,
                OpenConfigPayload::pos,
                ByteBufCodecs.stringUtf8(512),
                OpenConfigPayload::games,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::rows,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::scope,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::theme,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::cycle,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::wallW,
                ByteBufCodecs.VAR_INT,
                OpenConfigPayload::wallH,
                OpenConfigPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * pos is whatever the client returns; openConfig fills it with the controller's position, not
     * the clicked sign's.
     */
    public record SaveConfigPayload(BlockPos pos, String games, int rows, int scope, int theme, int cycle) implements CustomPacketPayload {
        public static final Type<SaveConfigPayload> TYPE = new Type<>(id("leaderboard_save"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC,
                SaveConfigPayload::pos,
                ByteBufCodecs.stringUtf8(512),
                SaveConfigPayload::games,
                ByteBufCodecs.VAR_INT,
                SaveConfigPayload::rows,
                ByteBufCodecs.VAR_INT,
                SaveConfigPayload::scope,
                ByteBufCodecs.VAR_INT,
                SaveConfigPayload::theme,
                ByteBufCodecs.VAR_INT,
                SaveConfigPayload::cycle,
                SaveConfigPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenConfigPayload.TYPE, OpenConfigPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SaveConfigPayload.TYPE, SaveConfigPayload.CODEC);

        // The player is captured from the context, and save is deferred to the server thread
        // before touching the level.
        ServerPlayNetworking.registerGlobalReceiver(SaveConfigPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> save(player, payload));
        });
    }

    /**
     * The owner of the clicked sign or of its controller, and operators, may configure the wall.
     * Anyone else needs build permission and must not be a spectator.
     */
    public static boolean canConfigure(ServerPlayer player, LeaderboardBlockEntity clicked, LeaderboardBlockEntity controller) {
        // Checks run in order: ownership of either block entity wins first, then permission level
        // 2. Only after those does the build and spectator test apply, so an operator in spectator
        // mode still passes.
        if (player.getUUID().equals(clicked.owner()) || player.getUUID().equals(controller.owner())) return true;
        if (player.hasPermissions(2)) return true;
        return player.mayBuild() && !player.isSpectator();
    }

    /** Server: send the controller's current config + wall span to {@code player}. */
    public static void openConfig(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // If either the clicked block or its controller is not a LeaderboardBlockEntity, the
        // method returns silently, with no sound and no message.
        if (!(level.getBlockEntity(pos) instanceof LeaderboardBlockEntity clicked)
                || !(level.getBlockEntity(clicked.controllerPos()) instanceof LeaderboardBlockEntity ctrl)) {
            return;
        }
        if (!canConfigure(player, clicked, ctrl)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.leaderboard.no_permission"), true);
            return;
        }
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.6F);
        // The payload is built from the controller, not the clicked sign, so every sign on a wall
        // opens the same settings.
        ServerPlayNetworking.send(player, new OpenConfigPayload(ctrl.getBlockPos(), ctrl.games(), ctrl.rows(),
                ctrl.scope(), ctrl.theme(), ctrl.cycle(), ctrl.wallW(), ctrl.wallH()));
    }

    private static void save(ServerPlayer player, SaveConfigPayload p) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = p.pos();
        // Positions that are not loaded, or that do not resolve to a leaderboard and its
        // controller, are dropped without telling the player.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof LeaderboardBlockEntity clicked)
                || !(level.getBlockEntity(clicked.controllerPos()) instanceof LeaderboardBlockEntity ctrl)) {
            return;
        }
        // Requests from players out of range are refused like missing permission.
        final double reach = 24.0D;
        // Distance is measured squared from the block centre against 24² = 576. For example, a
        // player 20 blocks away gives 400 and passes, while one 25 blocks away gives 625 and is
        // refused.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > reach * reach
                || !canConfigure(player, clicked, ctrl)) {
            player.displayClientMessage(Component.translatable("minigamesarcade.leaderboard.no_permission"), true);
            return;
        }
        // Settings are applied at the controller's position, even if the client named a different
        // sign of the same wall.
        LeaderboardBlockEntity.applyConfig(level, ctrl.getBlockPos(), p.games(), p.rows(), p.scope(), p.theme(), p.cycle());
        player.displayClientMessage(Component.translatable("minigamesarcade.leaderboard.saved"), true);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6F, 1.4F);
    }
}
