/*
 * An arcade machine block that keeps its laser tag match settings in a LaserTagConsoleBlockEntity.
 * Its open hook hands the player and the console position to LaserTagManager.openLobby. When the
 * block is truly removed on the server, it runs the block entity's pre-removal effects first, then
 * the superclass removal, and then tells the manager the console at that position is gone.
 */
package com.example.lasertag;

import com.example.block.ArcadeMachineBlock;
import com.example.compat.CompatBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

public class LaserTagConsoleBlock extends ArcadeMachineBlock implements EntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone; the shape is fixed in the
     * constructor, so there is nothing else to encode.
     */
    public static final MapCodec<LaserTagConsoleBlock> CODEC = simpleCodec(LaserTagConsoleBlock::new);

    public LaserTagConsoleBlock(BlockBehaviour.Properties settings) {
        // The shape is a narrow base from x/z 3 to 13 and y 0 to 9, under a wider head from y 9 to
        // 15, in 1/16-block units.
        super(settings, Shapes.or(Block.box(3, 0, 3, 13, 9, 13), Block.box(1, 9, 2, 15, 15, 14)));
    }

    @Override
    protected MapCodec<LaserTagConsoleBlock> codec() { return CODEC; }

    @Override
    protected void open(ServerPlayer player, BlockPos pos) { LaserTagManager.openLobby(player, pos); }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserTagConsoleBlockEntity(pos, state);
    }

    /** On real removal on the server, runs the block entity's pre-removal effects and notifies the manager. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // If the new state is the same block, this is only a state change, so the block entity and
        // lobby are left alone and only the superclass handling runs.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            // This runs while the block entity can still be looked up at pos, before the
            // superclass removal.
            if (sl.getBlockEntity(pos) instanceof CompatBlockEntity be) be.preRemoveSideEffects(pos, state);
            super.onRemove(state, sl, pos, newState, moved);
            // The manager is told only after the superclass removal has finished.
            LaserTagManager.consoleRemoved(sl, pos);
        } else {
            super.onRemove(state, level, pos, newState, moved);
        }
    }
}
