package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The items standing on a prize shelf, one of each, left to right in the order they were put up. */
public class PrizeShelfBlockEntity extends CompatBlockEntity {
    /** How many items fit on one shelf. */
    public static final int SLOTS = 3;

    private final List<ItemStack> items = new ArrayList<>();

    public PrizeShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_SHELF, pos, state);
    }

    /** The shown items, at most {@link #SLOTS}; read only. */
    public List<ItemStack> items() {
        // This is a copy, so callers cannot change the shelf without going through add or
        // takeLast, which sync.
        return List.copyOf(items);
    }

    public boolean full() {
        return items.size() >= SLOTS;
    }

    /** Puts a single item up at the next free place; false when the shelf is full. */
    public boolean add(ItemStack one) {
        // An empty stack is refused, so the shelf never holds EMPTY and size() counts real items.
        if (full() || one.isEmpty()) {
            return false;
        }
        // Only one item is stored, as a copy. The caller still has to shrink its own stack.
        items.add(one.copyWithCount(1));
        changed();
        return true;
    }

    /** Takes down the item put up last, or EMPTY when the shelf is bare. */
    public ItemStack takeLast() {
        if (items.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Items come down last-in first-out, the reverse of the order they went up.
        ItemStack taken = items.remove(items.size() - 1);
        changed();
        return taken;
    }

    /** Empties the shelf and hands back what was on it (the block drops these when broken). */
    public List<ItemStack> clear() {
        // Unlike add and takeLast, this neither marks the entity changed nor sends a client
        // update.
        List<ItemStack> all = new ArrayList<>(items);
        items.clear();
        return all;
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first makes a reload replace the contents instead of appending to them.
        items.clear();
        input.read("items", ItemStack.CODEC.listOf()).ifPresent(list -> {
            for (ItemStack stack : list) {
                // Saved stacks beyond SLOTS are dropped, so the cap holds even for data written
                // with more.
                if (items.size() < SLOTS) items.add(stack);
            }
        });
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("items", ItemStack.CODEC.listOf(), new ArrayList<>(items));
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
