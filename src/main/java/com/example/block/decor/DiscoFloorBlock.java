/*
 * Keeps a floor tile's LIT state equal to whether its cell receives redstone power. The state is
 * set on placement and rechecked on the server whenever a neighbour changes.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A dance-floor tile that lights up (LIT) while it gets a redstone signal, like a lamp. */
public class DiscoFloorBlock extends Block {
    /**
     * Built from the properties-only constructor.
     */
    public static final MapCodec<DiscoFloorBlock> CODEC = simpleCodec(DiscoFloorBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public DiscoFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reads the signal at the cell the tile goes into, so a tile placed next to a powered
        // source starts lit without waiting for a neighbour update.
        return defaultBlockState().setValue(LIT, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Only the server decides LIT; clients learn it from the block update.
        if (level.isClientSide()) {
            return;
        }
        boolean powered = level.hasNeighborSignal(pos);
        // Writes only on a real change, so repeated neighbour updates with an unchanged signal
        // cost nothing; UPDATE_CLIENTS sends the new state to clients without notifying
        // neighbours.
        if (powered != state.getValue(LIT)) {
            level.setBlock(pos, state.setValue(LIT, powered), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
}
