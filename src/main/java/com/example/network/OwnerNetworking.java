/*
 * Defines the two packet types for machine ownership and wires the server side of them: the server
 * sends a PanelPayload describing a machine, and the client answers with an ActionPayload. Each
 * incoming action is handed to MachineOwners.act on the server thread. When that call returns
 * false, the player gets a blank closed panel instead. register must run once at startup so both
 * payload types are known before the receiver and MachineOwners hook in.
 */
package com.example.network;

import com.example.arcade.MachineOwners;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Networking for machine ownership: the server sends the owner panel, and the client sends
 * owner actions (set price, collect, release) back.
 */
public final class OwnerNetworking {
    /**
     * Action codes carried in ActionPayload.action and passed unchanged to MachineOwners.act,
     * which decides what each one does and what value means.
     */
    public static final int ACTION_PRICE   = 0;
    public static final int ACTION_COLLECT = 1;
    public static final int ACTION_RELEASE = 2;

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path); }

    /**
     * Panel snapshot for one machine; open is true for a live panel and false for the blank reply
     * that tells the client to close it.
     */
    public record PanelPayload(BlockPos pos, String block, String owner, int mult, int till,
                               int earned, int plays, boolean open) implements CustomPacketPayload {
        public static final Type<PanelPayload> TYPE = new Type<>(id("owner_panel"));
        /**
         * Field order here is the wire order, so client and server must use this same codec; block
         * and owner are capped at 96 and 64 characters, and longer strings fail to encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PanelPayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, PanelPayload::pos,
                ByteBufCodecs.stringUtf8(96), PanelPayload::block,
                ByteBufCodecs.stringUtf8(64), PanelPayload::owner,
                ByteBufCodecs.VAR_INT, PanelPayload::mult,
                ByteBufCodecs.VAR_INT, PanelPayload::till,
                ByteBufCodecs.VAR_INT, PanelPayload::earned,
                ByteBufCodecs.VAR_INT, PanelPayload::plays,
                ByteBufCodecs.BOOL, PanelPayload::open,
                PanelPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ActionPayload(BlockPos pos, int action, int value) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(id("owner_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.VAR_INT, ActionPayload::value,
                ActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private OwnerNetworking() { }

    /**
     * Payload types are registered before the receiver so the action codec exists when the first
     * packet is decoded; MachineOwners.register runs last.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(PanelPayload.TYPE, PanelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ActionPayload.TYPE, ActionPayload.CODEC);
        // Owner actions run on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (p, c) -> c.server().execute(() -> {
            ServerPlayer sp = c.player();
            // A rejected action answers with an empty, closed panel so the client closes its panel.
            boolean acted = MachineOwners.act(sp, p.pos(), p.action(), p.value());
            // The canSend check skips clients that never registered the panel channel, so they are
            // not sent a packet they cannot read.
            if (!acted && ServerPlayNetworking.canSend(sp, PanelPayload.TYPE))
                ServerPlayNetworking.send(sp, new PanelPayload(p.pos(), "", "", 1, 0, 0, 0, false));
        }));
        MachineOwners.register();
    }

    /** Sends the owner panel for a machine to a player. */
    public static void sendPanel(ServerPlayer sp, BlockPos primary, BlockState state, MachineOwners.Machine m) {
        if (!ServerPlayNetworking.canSend(sp, PanelPayload.TYPE)) return;
        // The panel is keyed by the machine's primary position, and the block's description id is
        // sent so the client can show a translated name.
        ServerPlayNetworking.send(sp, new PanelPayload(primary, state.getBlock().getDescriptionId(),
                m.name, m.mult, m.till, m.earned, m.plays, true));
    }
}
