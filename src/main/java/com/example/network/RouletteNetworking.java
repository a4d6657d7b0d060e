/*
 * Handles the roulette table's networking: open shows the board at a block to one player and sends
 * its first state, and the client replies with commit (a list of integers) or spin to hurry the
 * wheel. Both client requests are routed to the RouletteBlockEntity at that position on the server
 * thread. They are dropped unless the chunk is loaded, the player is in reach and the block there
 * is a roulette table. MinePayload carries the bet lists, status, result and payout, using the
 * status codes below.
 */
package com.example.network;

import com.example.block.entity.RouletteBlockEntity;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Roulette: mở bảng theo khối, commit cược, SPIN để quay sớm. */
public final class RouletteNetworking {

    /**
     * Status values for MinePayload.status; NO_RESULT fills the result field when no spin outcome
     * is being reported, as open does.
     */
    public static final int OK = 0;
    public static final int NO_FUNDS = 1;
    public static final int CLOSED = 2;
    public static final int LIMIT = 3;
    public static final int NO_RESULT = -1;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    // S→C: mở bảng tại khối.
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("roulette_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // S→C: câu cược + trạng thái + kết quả.
    public record MinePayload(BlockPos pos, List<Integer> bets, int status, int result, int paid)
            implements CustomPacketPayload {
        public static final Type<MinePayload> TYPE = new Type<>(id("roulette_mine"));
        /**
         * Both list codecs fail to decode more than 64 entries, bounding how many bets one payload
         * can carry.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MinePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MinePayload::pos,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), MinePayload::bets,
                ByteBufCodecs.VAR_INT, MinePayload::status,
                ByteBufCodecs.VAR_INT, MinePayload::result,
                ByteBufCodecs.VAR_INT, MinePayload::paid,
                MinePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // C→S: đặt câu cược.
    public record CommitPayload(BlockPos pos, List<Integer> chips) implements CustomPacketPayload {
        public static final Type<CommitPayload> TYPE = new Type<>(id("roulette_commit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CommitPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, CommitPayload::pos,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), CommitPayload::chips,
                CommitPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // C→S: giục vòng quay sớm.
    public record SpinPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<SpinPayload> TYPE = new Type<>(id("roulette_spin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpinPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, SpinPayload::pos, SpinPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private RouletteNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MinePayload.TYPE, MinePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CommitPayload.TYPE, CommitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpinPayload.TYPE, SpinPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(CommitPayload.TYPE, (p, ctx) ->
                ctx.server().execute(() -> {
                    // table returns null for an unloaded or out-of-reach position, and null fails
                    // the instanceof test, so the commit is silently ignored.
                    if (table(ctx.player(), p.pos()) instanceof RouletteBlockEntity be)
                        be.commit(ctx.player(), p.chips());
                }));
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE, (p, ctx) ->
                ctx.server().execute(() -> {
                    // Same gate as commit: hurry is only called when the position passes table and
                    // holds a roulette block entity.
                    if (table(ctx.player(), p.pos()) instanceof RouletteBlockEntity be)
                        be.hurry(ctx.player());
                }));
    }

    /**
     * isLoaded is checked first so getBlockEntity is only reached for loaded positions; returning
     * Object lets callers pattern-match the result directly.
     */
    private static Object table(ServerPlayer player, BlockPos pos) {
        return player.level().isLoaded(pos) && ArcadeNetworking.inReach(player, pos)
                ? player.level().getBlockEntity(pos) : null;
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        // Does nothing when the block at pos is not a roulette table.
        if (!(player.level().getBlockEntity(pos) instanceof RouletteBlockEntity be)) return;
        // A null player makes the sound play for everyone nearby, the opener included.
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.BLOCKS, 0.5f, 1.4f);
        // immutable() keeps a mutable position passed in from changing the payload after it is
        // built.
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
        // Follows the open with an initial state: status OK, result NO_RESULT and 0 paid.
        be.sendMine(player, 0, NO_RESULT, 0);
    }
}
