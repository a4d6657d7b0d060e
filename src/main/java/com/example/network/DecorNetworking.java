/*
 * Drives the neon sign editor. openSign sends the sign's current two lines and color to a player,
 * and the client answers with an update payload. handleUpdate runs on the server thread and
 * checks, in order, spectator mode, that the position is loaded and holds a neon sign block,
 * reach, build permission, a 250 ms per-player cap kept in LAST_EDIT, and the palette range. Only
 * then does it write the sign, play a chime and award progress. Both codecs limit each line to 64
 * characters.
 */
package com.example.network;

import com.example.arcade.ArcadeProgress;
import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Networking for the neon sign editor. S2C opens the editor preloaded with the
 * current text/color; C2S applies the edit to the sign's block entity.
 */
public final class DecorNetworking {

    public record OpenSignPayload(BlockPos pos, String line1, String line2, int color)
            implements CustomPacketPayload {
        public static final Type<OpenSignPayload> TYPE = new Type<>(id("open_neon_sign"));
        /**
         * Composite codec order is position, line1, line2, color; a line longer than 64 characters
         * makes decoding fail.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenSignPayload::pos,
                ByteBufCodecs.stringUtf8(64), OpenSignPayload::line1,
                ByteBufCodecs.stringUtf8(64), OpenSignPayload::line2,
                ByteBufCodecs.VAR_INT, OpenSignPayload::color,
                OpenSignPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record UpdateSignPayload(BlockPos pos, String line1, String line2, int color)
            implements CustomPacketPayload {
        public static final Type<UpdateSignPayload> TYPE = new Type<>(id("update_neon_sign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, UpdateSignPayload::pos,
                ByteBufCodecs.stringUtf8(64), UpdateSignPayload::line1,
                ByteBufCodecs.stringUtf8(64), UpdateSignPayload::line2,
                ByteBufCodecs.VAR_INT, UpdateSignPayload::color,
                UpdateSignPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Last edit time per player, for a crude rate cap. */
    private static final Map<UUID, Long> LAST_EDIT = new ConcurrentHashMap<>();

    private DecorNetworking() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenSignPayload.TYPE, OpenSignPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateSignPayload.TYPE, UpdateSignPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(UpdateSignPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleUpdate(player, payload));
        });
    }

    /** Open the sign editor for a player if a neon sign is at {@code pos}. */
    public static void openSign(ServerPlayer player, BlockPos pos) {
        // Does nothing when the block entity at pos is missing or not a neon sign, so the editor
        // only opens preloaded with real values.
        if (!(player.level().getBlockEntity(pos) instanceof NeonSignBlockEntity sign)) return;
        ServerPlayNetworking.send(player,
                new OpenSignPayload(pos, sign.line(0), sign.line(1), sign.color()));
    }

    private static void handleUpdate(ServerPlayer player, UpdateSignPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();
        // spectators must not edit signs
        if (player.isSpectator()) return;
        // isLoaded comes first so that a client-chosen position never makes getBlockState reach
        // into an unloaded chunk.
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof NeonSignBlock)) return;
        // Distance is decided by ArcadeNetworking.inReach; a player out of reach is ignored
        // without a reply.
        if (!ArcadeNetworking.inReach(player, pos)) return;
        if (!player.mayBuild()) return;                                       // adventure-mode rule

        // The timestamp is stored before the color check, so a rejected color still starts a new
        // 250 ms window: an edit 200 ms after the last one is dropped, one 300 ms after goes
        // through.
        long now = System.currentTimeMillis();
        Long last = LAST_EDIT.get(player.getUUID());
        if (last != null && now - last < 250) return;
        LAST_EDIT.put(player.getUUID(), now);

        // reject colors outside the palette
        int color = payload.color();
        // Color is an index into NeonPalette, valid from 0 to COUNT - 1.
        if (color < 0 || color >= NeonPalette.COUNT) return;

        // The block entity is checked again, since the block check above does not prove an entity
        // is present.
        if (level.getBlockEntity(pos) instanceof NeonSignBlockEntity sign) {
            sign.set(payload.line1(), payload.line2(), color);
            // A null player argument plays the chime for every nearby listener, the editor
            // included.
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 1.5f);
            // Called on each accepted edit, not only on the first one.
            ArcadeProgress.award(player, "bright_lights", "edited");
        }
    }
}
