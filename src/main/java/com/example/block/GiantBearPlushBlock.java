/*
 * The giant plush is one block type that fills two cells, told apart by HALF. getStateForPlacement
 * checks that the cell above is free, and setPlacedBy then writes the upper half there. After
 * that, each half watches its partner through updateShape and turns to air when the partner is
 * gone, so breaking either half clears both. In creative, breaking the head is handled in
 * playerWillDestroy so that the body drops nothing.
 */
package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A giant plush two blocks tall, placed by a DoubleHighBlockItem; the halves stand and fall together. */
public class GiantBearPlushBlock extends Block {
    public static final MapCodec<GiantBearPlushBlock> CODEC = simpleCodec(GiantBearPlushBlock::new);
    /**
     * This is the vanilla double-block-half property; the default state uses LOWER, the body.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * The body takes 14 by 14 pixels of its cell at full height.
     */
    private static final VoxelShape LOWER = Block.box(1, 0, 1, 15, 16, 15);
    /**
     * The head is narrower, 12 by 12 pixels, and only 12 pixels tall.
     */
    private static final VoxelShape UPPER = Block.box(2, 0, 2, 14, 12, 14);

    public GiantBearPlushBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? LOWER : UPPER;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // For example, a click on the top buildable layer puts the cell above outside the build
        // height, so placement is refused; a solid block above refuses it too.
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // No room for the head: no placement at all.
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // The default state has HALF LOWER, so the clicked cell always becomes the body.
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // setPlacedBy runs after the body is placed. The head is written from the same state, with
        // only HALF changed. UPDATE_ALL notifies the body, whose updateShape then finds its
        // matching partner.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // A change in any direction other than the one facing the partner goes to the vanilla
        // handling.
        DoubleBlockHalf half = state.getValue(HALF);
        // The lower half watches the block above, the upper half the block below.
        if (dir == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)) {
            // The neighbour must be this block with the other half, so two bodies stacked on each
            // other do not count as a pair. For example, if the head is removed, the body gets an
            // UP update with air and turns to air too.
            boolean paired = neighbourState.is(this) && neighbourState.getValue(HALF) != half;
            if (!paired) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the head removes the body without a drop.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).is(this)) {
                // UPDATE_SUPPRESS_DROPS stops the body dropping an item. Without it, the body
                // would still be cleared through updateShape, but with a drop.
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        // The vanilla destroy handling still runs for the broken half itself.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // HALF is the only property here.
        builder.add(HALF);
    }
}
