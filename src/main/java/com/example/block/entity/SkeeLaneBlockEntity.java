/*
 * Keeps a skee lane's game status, which is saved and synced to clients, beside client-side effect
 * fields that are neither. Apart from loading, setGame is the only writer of the status: it stores
 * the values, remembers the previous score when a game ends, marks the block changed and, on the
 * server, pushes a block update.
 */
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class SkeeLaneBlockEntity extends CompatBlockEntity {
	private boolean active;
	private String player = "";
	private int score, ballsLeft, lastScore;

	/**
	 * One floating text at lane position x, z, with its start time in milliseconds.
	 */
	public record Popup(String text, int color, float x, float z, long startMs) {}

	public final List<Popup> popups = new ArrayList<>();   // not saved or synced
	public long flashUntilMs;                              // flash effect end time
	public int flashColor = 0xFFFFFFFF;
	public long endUntilMs;                                // end-of-game display end time
	public int endTickets;

	public SkeeLaneBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SKEE_LANE, pos, state);
	}

	public boolean active() { return active; }
	public String player() { return player; }
	public int score() { return score; }
	public int ballsLeft() { return ballsLeft; }
	public int lastScore() { return lastScore; }

	/**
	 * Ending a game copies the score held before this call: after setGame(true, p, 42, 0),
	 * setGame(false, p, 0, 0) leaves lastScore at 42.
	 */
	public void setGame(boolean active, String player, int score, int ballsLeft) {
		if (!active) lastScore = this.score;
		this.active = active;
		this.player = player;
		this.score = score;
		this.ballsLeft = ballsLeft;
		setChanged();
		// Only the server sends the update; on the client the call just marks the block changed.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		active = input.getBooleanOr("active", false);
		player = input.getStringOr("player", "");
		score = input.getIntOr("score", 0);
		ballsLeft = input.getIntOr("balls", 0);
		lastScore = input.getIntOr("last", 0);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putInt("score", score);
		output.putInt("balls", ballsLeft);
		output.putInt("last", lastScore);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/**
	 * The update tag carries only the saved fields, so popups and flash fields never reach clients
	 * this way.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return this.saveCustomOnly(registries);
	}
}
