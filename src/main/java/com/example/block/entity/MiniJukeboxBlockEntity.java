package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PartyMode;
import com.example.block.MiniJukeboxBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The mini jukebox: whether it plays and which disc it holds (synced to clients, which play the
 * music), and, while it plays, the machines within {@link ArcadeEconomy#PARTY_RANGE} blocks that
 * its party hypes (see {@link PartyMode}).
 */
public class MiniJukeboxBlockEntity extends CompatBlockEntity {
    private boolean playing;
    private ItemStack disc = ItemStack.EMPTY;
    /** Last redstone input, to act on rising edges only. */
    private boolean powered;
    /** Primary positions of the machines nearby; server only, rescanned while playing. */
    private final List<BlockPos> machines = new ArrayList<>();

    public MiniJukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINI_JUKEBOX, pos, state);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean hasDisc() {
        return !disc.isEmpty();
    }

    public ItemStack disc() {
        return disc;
    }

    public List<BlockPos> machines() {
        return machines;
    }

    /** Takes a disc and starts playing it. */
    public void insert(ItemStack stack) {
        disc = stack;
        setPlaying(true);
    }

    /** Pops the disc out in front and stops the music. */
    public void eject() {
        // On the client, or without a disc, nothing drops, but the music still stops.
        if (level != null && !disc.isEmpty()) {
            Direction front = getBlockState().hasProperty(MiniJukeboxBlock.FACING)
                    ? getBlockState().getValue(MiniJukeboxBlock.FACING) : Direction.NORTH;
            // A copy is dropped, and the stored disc is then emptied.
            Block.popResourceFromFace(level, worldPosition, front, disc.copy());
        }
        disc = ItemStack.EMPTY;
        setPlaying(false);
    }

    /** Redstone input; a rising edge toggles the music. */
    public void powered(boolean power) {
        // Only off-to-on toggles. Steady power repeats nothing, and a falling edge only records
        // the state.
        if (power && !powered) setPlaying(!playing);
        powered = power;
        setChanged();
    }

    /** Starts or stops the music and the party, and lights the block while it plays. */
    public void setPlaying(boolean on) {
        playing = on;
        if (level instanceof ServerLevel sl) {
            if (on) {
                // The scan runs first so the party starts with the current machine list.
                rescan(sl);
                PartyMode.start(sl, this);
            } else {
                machines.clear();
                PartyMode.stop(sl, this);
            }
            BlockState state = getBlockState();
            // The block is set only when PLAYING differs, which avoids a redundant block update. A
            // state without PLAYING is left alone.
            if (state.hasProperty(MiniJukeboxBlock.PLAYING) && state.getValue(MiniJukeboxBlock.PLAYING) != on) {
                sl.setBlock(worldPosition, state.setValue(MiniJukeboxBlock.PLAYING, on), Block.UPDATE_ALL);
            }
        }
        // Runs on both sides. Only the server sends the block update.
        sync();
    }

    private void rescan(ServerLevel level) {
        machines.clear();
        PartyMode.scanMachines(level, worldPosition, ArcadeEconomy.PARTY_RANGE, machines);
    }

    /** While playing, rescans the machines now and then; this also restarts the party after a reload. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MiniJukeboxBlockEntity be) {
        if (!be.playing || !(level instanceof ServerLevel sl)
                || level.getGameTime() % ArcadeEconomy.PARTY_SCAN_INTERVAL != 0L) {
            return;
        }
        be.rescan(sl);
        // Starting again on each scan brings the party back after a reload. The save restores
        // playing but not machines or the party.
        PartyMode.start(sl, be);
    }

    @Override
    public void setRemoved() {
        // The party stops before removal so it does not outlive the jukebox.
        if (level instanceof ServerLevel sl) PartyMode.stop(sl, this);
        super.setRemoved();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // machines is not saved. serverTick rebuilds it while playing.
        playing = input.getBooleanOr("playing", false);
        powered = input.getBooleanOr("powered", false);
        disc = input.read("disc", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("playing", playing);
        output.putBoolean("powered", powered);
        if (!disc.isEmpty()) output.store("disc", ItemStack.CODEC, disc);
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
