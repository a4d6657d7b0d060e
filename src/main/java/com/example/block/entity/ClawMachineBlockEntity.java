package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The claw machine's prize case: which prizes lie where. Positions are in case units
 * (x 0..100, z 0..60). Synced to clients so the case shows its stock.
 */
public class ClawMachineBlockEntity extends CompatBlockEntity {
    /** One prize in the case: its claw prize id and where it lies. */
    public record Entry(String prize, float x, float z) {
        /**
         * Field names here are the save and sync keys. Renaming one drops the stock from existing
         * saves and from clients.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("prize").forGetter(Entry::prize),
                Codec.FLOAT.fieldOf("x").forGetter(Entry::x),
                Codec.FLOAT.fieldOf("z").forGetter(Entry::z)
        ).apply(i, Entry::new));

        /** Index in {@link ArcadeEconomy#clawPrizes()}, or -1 when the prize is unknown. */
        public int prizeIndex() {
            return ArcadeEconomy.clawPrizeIndex(prize);
        }
    }

    private final List<Entry> stock = new ArrayList<>();
    /** Game time of the last restock; MIN_VALUE before the first. */
    private long restockedAt = Long.MIN_VALUE;
    /** Game time the last prize was won; MIN_VALUE while stock remains. */
    private long soldOutAt = Long.MIN_VALUE;

    public ClawMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CLAW_MACHINE, pos, state);
    }

    /** The stock, in case order; read-only. */
    public List<Entry> stock() {
        return Collections.unmodifiableList(stock);
    }

    /** Flat triplets (prize index, x × 10, z × 10) of every known prize in the case. */
    public List<Integer> layout() {
        List<Integer> out = new ArrayList<>();
        for (Entry e : stock) {
            int idx = e.prizeIndex();
            // Prizes the economy no longer knows are skipped. The n-th triplet is then not the
            // n-th stock entry.
            if (idx < 0) continue;
            out.add(idx);
            // Rounding keeps one decimal: x 37.46 becomes 375. An in-case x of 0..100 gives
            // 0..1000.
            out.add(Math.round(e.x() * 10.0F));
            out.add(Math.round(e.z() * 10.0F));
        }
        return out;
    }

    /** True when no known prize is left in the case. */
    public boolean soldOut() {
        for (Entry e : stock) {
            // Entries with an unknown prize id do not count. A case holding only unknown prizes is
            // sold out.
            if (e.prizeIndex() >= 0) return false;
        }
        return true;
    }

    /** A prize slipped from the claw and now lies at (x, z). */
    public void move(int index, float x, float z) {
        // An out-of-range index is ignored, with no sync.
        if (index < 0 || index >= stock.size()) return;
        stock.set(index, new Entry(stock.get(index).prize(), x, z));
        sync();
    }

    /** A prize was won and leaves the case. */
    public void remove(int index, long gameTime) {
        if (index < 0 || index >= stock.size()) return;
        stock.remove(index);
        // Only a removal can set soldOutAt. move never touches it.
        if (soldOut()) soldOutAt = gameTime;
        sync();
    }

    /** Game time of the last restock, or Long.MIN_VALUE if the case was never stocked. */
    public long restockedAt() {
        return restockedAt;
    }

    /** Game time the case sold out, or Long.MIN_VALUE while prizes remain. */
    public long soldOutAt() {
        return soldOutAt;
    }

    /** Replaces the stock with a restocked case. */
    public void setStock(List<Entry> entries, long gameTime) {
        stock.clear();
        stock.addAll(entries);
        restockedAt = gameTime;
        // An empty restock, or one of only unknown prizes, counts as sold out at once.
        soldOutAt = soldOut() ? gameTime : Long.MIN_VALUE;
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the block update to clients. getUpdateTag then carries the full stock.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        stock.clear();
        // A save without "stock" loads as an empty case.
        stock.addAll(input.read("stock", Entry.CODEC.listOf()).orElse(List.of()));
        restockedAt = input.getLongOr("restocked", Long.MIN_VALUE);
        soldOutAt = input.getLongOr("sold_out", Long.MIN_VALUE);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("stock", Entry.CODEC.listOf(), List.copyOf(stock));
        output.putLong("restocked", restockedAt);
        output.putLong("sold_out", soldOutAt);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields as the save, restock and sell-out times included.
        return saveCustomOnly(registries);
    }
}
