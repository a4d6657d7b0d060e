/*
 * Provides the golf cup block, which owns a GolfMarkerBlockEntity storing its hole number and par.
 * On the server, using it with an empty hand changes one value and shows the result. Sneak-use
 * advances the hole number, and normal use advances the par.
 */
package com.example.golf;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class GolfHoleBlock extends Block implements EntityBlock {
    public static final MapCodec<GolfHoleBlock> CODEC = simpleCodec(GolfHoleBlock::new);

    public GolfHoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success without changes, and the server alone edits the block entity.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof GolfMarkerBlockEntity be) {
            if (player.isSecondaryUseActive()) {
                // The number wraps within 1 to 18: 5 becomes 6 and 18 becomes 1, and an unset 0
                // also becomes 1.
                be.setNumber(be.number() % GolfCourses.MAX_HOLES + 1);
            } else {
                int par = be.par() + 1;
                // Par steps up to 6 and then wraps to 2, so 6 becomes 2.
                be.setPar(par > GolfCourses.MAX_PAR ? GolfCourses.MIN_PAR : par);
            }
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 1.5F);
            // Passing true shows the hole number and par in the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("minigamesarcade.golf.hole_info",
                    be.number(), be.par()).withStyle(ChatFormatting.GREEN), true);
        }
        // The result is success even when no marker block entity is present.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GolfMarkerBlockEntity(pos, state);
    }
}
