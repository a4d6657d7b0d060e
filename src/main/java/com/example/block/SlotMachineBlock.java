/*
 * Gives the two-block reel cabinet its shapes and block entity. Only the LOWER half holds a
 * SlotMachineBlockEntity. Both open and a click on either half look that entity up at the lower
 * position and call its use method. On the server alone, the block also supplies a ticker that
 * forwards to SlotMachineBlockEntity.serverTick.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.SlotMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Shell block for the arcade reel cabinet. The 1x2 body's
 * {@link SlotMachineBlockEntity} lives in the LOWER half.
 */
public class SlotMachineBlock extends TallMachineBlock implements EntityBlock {
    public static final MapCodec<SlotMachineBlock> CODEC = simpleCodec(SlotMachineBlock::new);

    public SlotMachineBlock(BlockBehaviour.Properties properties) {
        // Both halves get the same box, a full block tall and inset half a pixel on each
        // horizontal side.
        super(
                properties,
                box(0.5, 0, 0.5, 15.5, 16, 15.5),
                box(0.5, 0, 0.5, 15.5, 16, 15.5)
        );
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    // opens the machine through the lower half's block entity
    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        if (player.level().getBlockEntity(lowerPos) instanceof SlotMachineBlockEntity be) {
            // Passes false, the same flag that useWithoutItem sends for a click on the upper half.
            be.use(player, false);
        }
    }

    // either half routes through the lower half's block entity, telling it
    // whether the lower half was the one used
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // If the lower position holds no SlotMachineBlockEntity, nothing happens, but SUCCESS is
        // still returned on both sides.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(lowerPos(state, pos)) instanceof SlotMachineBlockEntity be) {
            be.use(serverPlayer, state.getValue(HALF) == DoubleBlockHalf.LOWER);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only LOWER states create the block entity that open and useWithoutItem look up.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SlotMachineBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only on the server and only for the SLOT_MACHINE type, which keeps
        // the cast to SlotMachineBlockEntity consistent. The client and other types get null.
        return !level.isClientSide() && type == ModBlockEntities.SLOT_MACHINE
                ? (tickLevel, pos, blockState, be) -> SlotMachineBlockEntity.serverTick(
                        tickLevel, pos, blockState, (SlotMachineBlockEntity) be)
                : null;
    }
}
