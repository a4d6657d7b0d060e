/*
 * Holds a neon sign's two text lines and a colour index for the renderer. The set method is the
 * only mutator: it cleans both lines, wraps the colour into the palette range and marks the entity
 * dirty. On the server it also sends a block update, so clients receive the saved fields through
 * getUpdatePacket and getUpdateTag.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.block.NeonPalette;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/** A neon sign's two lines and its palette colour, synced to clients for the renderer. */
public class NeonSignBlockEntity extends CompatBlockEntity {
    private String line1 = "";
    private String line2 = "";
    private int color;

    public NeonSignBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NEON_SIGN, pos, state);
    }

    /** Line 0 or 1. */
    public String line(int index) {
        // Any index other than 0, such as 1, 2 or -1, yields the second line.
        return index == 0 ? line1 : line2;
    }

    /** A {@link NeonPalette} index. */
    public int color() {
        return color;
    }

    /** Stores sanitized lines and a colour kept within the palette. */
    public void set(String line1, String line2, int color) {
        this.line1 = NeonPalette.sanitize(line1);
        this.line2 = NeonPalette.sanitize(line2);
        // floorMod keeps the result in 0..COUNT-1 even for negative input: -1 becomes COUNT-1, and
        // COUNT becomes 0.
        this.color = Math.floorMod(color, NeonPalette.COUNT);
        setChanged();
        // Only the server pushes the change; flag 2 sends it to clients, which then get the tag
        // built below.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        line1 = input.getStringOr("line1", "");
        line2 = input.getStringOr("line2", "");
        // The stored colour is wrapped again on load, so an out-of-range saved value still lands
        // inside the palette.
        color = Math.floorMod(input.getIntOr("color", 0), NeonPalette.COUNT);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("line1", line1);
        output.putString("line2", line2);
        output.putInt("color", color);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }
}
