package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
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
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The lower half of an arcade cabinet: whether a run is live on it, which game, and the top
 * of each game's board (in {@link ArcadeGame} order), synced to clients for the cabinet screen.
 */
public class ArcadeCabinetBlockEntity extends CompatBlockEntity {
    /** Board lines kept per game for the display. */
    private static final int SHOWN = 5;

    /**
     * Changed only by setBusy and by loading, and always together with game.
     */
    private boolean busy;
    /** Id of the game being played, or "" when idle. */
    private String game = "";
    private final List<List<ScoreEntry>> boards = new ArrayList<>();

    public ArcadeCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCADE_CABINET, pos, state);
    }

    /** Id of the game being played, or "" when the cabinet is idle. */
    public String game() {
        return game;
    }

    /** Marks a run as live on this cabinet (with its game) or the cabinet as idle. */
    public void setBusy(boolean busy, @Nullable ArcadeGame game) {
        // An idle cabinet always stores "". A busy call without a game also stores "".
        String id = busy && game != null ? game.id() : "";
        // Nothing differs, so there is no setChanged and no block update.
        if (this.busy == busy && this.game.equals(id)) return;
        this.busy = busy;
        this.game = id;
        sync();
    }

    /** Replaces every game's board; the list is in {@link ArcadeGame} order. */
    public void syncBoards(List<List<ScoreEntry>> boards) {
        this.boards.clear();
        for (List<ScoreEntry> board : boards) {
            // Each board is cut to its first SHOWN entries and copied, so a 12-entry board keeps
            // entries 0 to 4. Later changes to the caller's lists don't reach this one.
            this.boards.add(new ArrayList<>(board.subList(0, Math.min(SHOWN, board.size()))));
        }
        sync();
    }

    /** A new best for {@code game}: it goes to the top of that game's board. */
    public void setTop(ArcadeGame game, String name, int score) {
        while (this.boards.size() <= game.ordinal()) this.boards.add(new ArrayList<>());
        // The loop above first pads with empty boards up to this game's ordinal, so get stays in
        // range.
        List<ScoreEntry> board = this.boards.get(game.ordinal());
        // Scores are not compared here; the caller passes only a new best. The loop below trims
        // the board back to SHOWN from the bottom.
        board.add(0, new ScoreEntry(name, score));
        while (board.size() > SHOWN) board.remove(board.size() - 1);
        sync();
    }

    private void sync() {
        setChanged();
        // setChanged marks the entity for saving. The packet goes only from a server-side level.
        if (level != null && !level.isClientSide()) {
            // The same state is passed as old and new because only block entity data is resent.
            // Flag 2 sends it to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.busy = input.getBooleanOr("busy", false);
        this.game = input.getStringOr("game", "");
        this.boards.clear();
        // A missing "boards" key loads no boards. Each list is copied into an ArrayList because
        // setTop edits it in place.
        for (List<ScoreEntry> board : input.read("boards", ScoreEntry.CODEC.listOf().listOf()).orElse(List.of())) {
            this.boards.add(new ArrayList<>(board));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("busy", busy);
        output.putString("game", game);
        List<List<ScoreEntry>> copy = new ArrayList<>();
        for (List<ScoreEntry> board : boards) copy.add(List.copyOf(board));
        output.store("boards", ScoreEntry.CODEC.listOf().listOf(), copy);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives only this entity's own fields and reads them back through
        // loadAdditional.
        return saveCustomOnly(registries);
    }
}
