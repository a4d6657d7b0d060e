package com.example.block.decor;

import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.compat.Interact;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

/**
 * A wall shelf that shows prizes. Right-click with an item to put one up; with an empty hand, take
 * the last one back down. Breaking the shelf drops what is on it.
 */
public class PrizeShelfBlock extends FacingDecorBlock implements EntityBlock {

    public PrizeShelfBlock(BlockBehaviour.Properties properties) {
        // Drawn facing north: back panel on the south side, a board at the bottom and one on top.
        super(properties, Shapes.or(
                Block.box(0, 0, 12, 16, 16, 16),
                Block.box(0, 0, 4, 16, 2, 12),
                Block.box(0, 14, 4, 16, 16, 12)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // An empty hand gets TRY_WITH_EMPTY_HAND, so taking items back down stays in
        // useWithoutItem.
        if (stack.isEmpty()) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        // A full shelf lets the held item do its own thing.
        if (!(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf) || shelf.full()) {
            return Interact.item(InteractionResult.PASS);
        }
        // On the client this only answers SUCCESS for the swing. The shelf and the stack change on
        // the server.
        if (!level.isClientSide()) {
            // add runs before consume, while the stack still holds the item. With a count of 1,
            // consume would leave it empty.
            shelf.add(stack);
            // consume takes one item from the held stack and leaves it whole for players with
            // infinite materials.
            stack.consume(1, player);
            level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // No shelf entity or nothing on it: PASS lets the click go on to other handling.
        if (!(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf) || shelf.items().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // Only reached with an empty main hand, so the item goes straight into it.
            player.setItemInHand(InteractionHand.MAIN_HAND, shelf.takeLast());
            level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Drops happen only when the block is replaced by a different one, and only on the server.
        // A change of facing keeps the prizes on the shelf.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf) {
            // Each stack taken off the shelf drops at the shelf's position.
            for (ItemStack stack : shelf.clear()) Block.popResource(level, pos, stack);
        }
        // super comes last because the prizes must be read while the block entity still exists.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrizeShelfBlockEntity(pos, state);
    }
}
