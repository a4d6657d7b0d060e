/*
 * Toggles the ball's LIT state on the server when a player right-clicks it, with a click sound
 * pitched by the new state, and gives each ball a block entity. A ticker is handed out only on the
 * client, so the block entity's clientTick runs there while the server never ticks it. The LIT
 * value set by the server reaches clients through the block update.
 */
package com.example.block.decor;

import com.example.ModBlockEntities;
import com.example.block.entity.DiscoBallBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The mirror ball. Right-click switches it on and off (LIT). Its block entity ticks on the client,
 * where the light show is drawn.
 */
public class DiscoBallBlock extends Block implements EntityBlock {
    /**
     * Built from the properties-only constructor.
     */
    public static final MapCodec<DiscoBallBlock> CODEC = simpleCodec(DiscoBallBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** The ball hanging from a short rod. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(3, 2, 3, 13, 12, 13),
            Block.box(7.5, 12, 7.5, 8.5, 16, 8.5));

    public DiscoBallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Balls start switched off; LIT is their only property.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            // The new state is the inverse of the current one and is decided on the server;
            // UPDATE_ALL sends it to clients and notifies neighbours.
            boolean lit = !state.getValue(LIT);
            level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_ALL);
            // The pitch is 1.4 when switching on and 1.0 when switching off, so the two clicks
            // sound different. A null player means every nearby player hears it, the one who
            // clicked included.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4F, lit ? 1.4F : 1.0F);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every ball gets one, lit or not.
        return new DiscoBallBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks: the show is visual and sound only.
        return level.isClientSide() && type == ModBlockEntities.DISCO_BALL
                ? (tickLevel, pos, blockState, be) -> DiscoBallBlockEntity.clientTick(
                        tickLevel, pos, blockState, (DiscoBallBlockEntity) be)
                : null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
}
