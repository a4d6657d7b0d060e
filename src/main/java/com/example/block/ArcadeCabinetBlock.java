package com.example.block;

import com.example.arcade.ArcadeProgress;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.compat.Interact;
import com.example.item.CabinetSkinItem;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The arcade cabinet: two blocks tall, painted in a {@link CabinetSkin}. A dye or a
 * {@link CabinetSkinItem} repaints both halves; anything else opens the cabinet's game menu.
 * The LOWER half holds the {@link ArcadeCabinetBlockEntity}.
 */
public class ArcadeCabinetBlock extends TallMachineBlock implements EntityBlock {
    public static final MapCodec<ArcadeCabinetBlock> CODEC = simpleCodec(ArcadeCabinetBlock::new);
    /**
     * Stored on both halves; useItemOn repaints them together so the halves always show the same
     * skin.
     */
    public static final EnumProperty<CabinetSkin> SKIN = EnumProperty.create("skin", CabinetSkin.class);

    public ArcadeCabinetBlock(BlockBehaviour.Properties properties) {
        // The screen half leans back a little from the control panel.
        super(properties,
                box(1, 0, 1, 15, 16, 15),
                box(1, 0, 3, 15, 16, 15));
        // Builds on the parent's default state, so TallMachineBlock's own defaults stay and only
        // SKIN is added.
        registerDefaultState(defaultBlockState().setValue(SKIN, CabinetSkin.CLASSIC));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        ArcadeNetworking.openCabinet(player, lowerPos);
    }

    /** A dye picks a skin through {@link CabinetSkin#forDye}, a skin item gives its own. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        CabinetSkin skin = null;
        if (stack.getItem() instanceof CabinetSkinItem skinItem) {
            skin = skinItem.skin();
        } else if (stack.getItem() instanceof DyeItem dye) {
            skin = CabinetSkin.forDye(dye.getDyeColor());
        }
        // Not paint, a dye that selects no skin, or the skin the cabinet already wears: use it as
        // with an empty hand.
        if (skin == null || state.getValue(SKIN) == skin) {
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Either half may be clicked, so both positions are taken from the lower one.
            BlockPos lower = lowerPos(state, pos);
            BlockPos upper = lower.above();
            BlockState lowerState = level.getBlockState(lower);
            BlockState upperState = level.getBlockState(upper);
            // The is(this) checks skip a half that is missing or replaced; setValue on a state
            // without SKIN would throw.
            if (lowerState.is(this)) level.setBlock(lower, lowerState.setValue(SKIN, skin), Block.UPDATE_ALL);
            if (upperState.is(this)) level.setBlock(upper, upperState.setValue(SKIN, skin), Block.UPDATE_ALL);
            // Paint is used up, except in creative.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // A null player means everyone nearby hears it, the painter included.
            level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
            // Progress counts only real repaints: the same-skin case never reaches here.
            ArcadeProgress.onRepaint(sp);
        }
        // SUCCESS on both sides keeps the client from trying other handlers; the repaint itself is
        // server-side.
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half carries the block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ArcadeCabinetBlockEntity(pos, state) : null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Super first, so the tall machine's properties are registered before SKIN; subclasses add
        // theirs after this call.
        builder.add(SKIN);
    }
}
