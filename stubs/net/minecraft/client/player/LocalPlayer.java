// Stand-in for Minecraft's LocalPlayer (host, not rebuilt): in the one-JVM world the local player is the server player seen from the client: same id, inventory, item use and messages; position and look copied each client tick.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final ServerPlayer server;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.connection = connection;
        this.server = server;
        syncFromServer();
    }

    /** Copies position, look, motion and age from the server player (the client tick calls this). */
    public void syncFromServer() {
        // Position is set only by these copies, not by client-side movement as in Minecraft.
        moveTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        setDeltaMovement(server.getDeltaMovement());
        setOnGround(server.onGround());
        yBodyRot = server.yBodyRot;
        yHeadRot = server.yHeadRot;
        tickCount = server.tickCount;
    }

    /** The movement keys, sent to the server player while it rides (the player input packet); the client tick calls this. */
    public void sendInput(Options options) {
        if (server.isPassenger()) {
            server.zza = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
            server.xxa = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        }
    }

    @Override
    public int getId() {
        return server.getId();
    }

    @Override
    public Inventory getInventory() {
        return server.getInventory();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return server.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        server.setItemSlot(slot, stack);
    }

    @Override
    public boolean isUsingItem() {
        return server.isUsingItem();
    }

    @Override
    public ItemStack getUseItem() {
        return server.getUseItem();
    }

    @Override
    public InteractionHand getUsedItemHand() {
        return server.getUsedItemHand();
    }

    @Override
    public int getTicksUsingItem() {
        return server.getTicksUsingItem();
    }

    @Override
    public boolean isCreative() {
        return server.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return server.isSpectator();
    }

    /** Shown to the player: kept on the server player's list, so one list holds all the player saw. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        server.displayClientMessage(message, actionBar);
    }
}
