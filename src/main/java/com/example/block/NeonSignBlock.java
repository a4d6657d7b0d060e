package com.example.block;

import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.network.DecorNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * A neon sign: a thin panel against the back of its cell whose two lines of text face FACING,
 * toward the player who placed it. Using it opens the sign editor.
 */
public class NeonSignBlock extends FacingDecorBlock implements EntityBlock {
    public static final MapCodec<NeonSignBlock> CODEC = simpleCodec(NeonSignBlock::new);

    /**
     * The panel is 16 wide, 10 tall (y 3 to 13) and 1.5 pixels thick.
     */
    public NeonSignBlock(BlockBehaviour.Properties properties) {
        // Drawn facing north: the panel stands at the south edge, text on its north side.
        super(properties, Block.box(0, 3, 14.5, 16, 13, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The editor is opened from the server and only for a server player. The client just
        // reports success.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            DecorNetworking.openSign(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NeonSignBlockEntity(pos, state);
    }
}
