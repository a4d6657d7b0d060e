/*
 * Provides the tee block: a flat mat whose GolfMarkerBlockEntity stores a hole number, which is
 * read and changed only on the server when a player uses the block. A sneaking use advances the
 * number and reports it to the player. Any other use passes the player, the tee position and that
 * number to GolfManager.teeClicked, which owns the round logic.
 */
package com.example.golf;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A tee mat, 2 pixels high. Sneak-use relabels its hole number; a plain use tees off that hole
 * (hole 1 also starts a round).
 */
public class GolfTeeBlock extends Block implements EntityBlock {
    public static final MapCodec<GolfTeeBlock> CODEC = simpleCodec(GolfTeeBlock::new);

    /** GolfManager spawns the ball just above this 0.125-high top. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public GolfTeeBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only acknowledges the click; the label change and the tee-off happen on the
        // server side.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Without a marker block entity at this position, or for a player that is not a
        // ServerPlayer, the use does nothing but still reports success.
        if (level.getBlockEntity(pos) instanceof GolfMarkerBlockEntity be && player instanceof ServerPlayer sp) {
            // Relabel path: label 3 becomes 3 % MAX_HOLES + 1 = 4 when MAX_HOLES is above 3, and a
            // label equal to MAX_HOLES becomes 1.
            if (player.isSecondaryUseActive()) {
                // Same cycle as the hole: 1 to MAX_HOLES, then back to 1.
                be.setNumber(be.number() % GolfCourses.MAX_HOLES + 1);
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 1.5F);
                // Read after setNumber, so the action-bar message shows the new label.
                player.displayClientMessage(Component.translatable("minigamesarcade.golf.tee_label", be.number())
                        .withStyle(ChatFormatting.GREEN), true);
            } else {
                GolfManager.teeClicked(sp, pos, be.number());
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each tee gets its own marker, so each can carry a different hole number.
        return new GolfMarkerBlockEntity(pos, state);
    }
}
