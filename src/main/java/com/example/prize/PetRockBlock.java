/*
 * Right-clicking a placed rock reads its name from its PetRockBlockEntity. A sneaking click shows
 * the mood PetRockItem derives from that name. Any other click sends hearts and a stone sound and
 * reports that the rock was petted. Both messages appear on the action bar, not in chat. The codec
 * rebuilds the block from its properties alone.
 */
package com.example.prize;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * A placed pet rock. Right-click pets it; sneak-right-click asks how it feels (the same mood as
 * the item's tooltip, taken from its name).
 */
public class PetRockBlock extends Block implements EntityBlock {
    public static final MapCodec<PetRockBlock> CODEC = simpleCodec(PetRockBlock::new);

    /**
     * A 6×4×6 pixel pebble centred on the block floor. The default collision shape reuses this
     * box.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 4, 11);

    public PetRockBlock(BlockBehaviour.Properties properties) {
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
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Both checks pass only on the server with a pet rock block entity present. Otherwise
        // nothing happens, but SUCCESS is still returned, so the click ends here.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof PetRockBlockEntity rock) {
            Component name = rock.name();
            // A sneaking player asks how the rock feels instead of petting it.
            if (player.isSecondaryUseActive()) {
                // PetRockItem.mood receives the name as it is, including null for an unnamed rock.
                // The true flag sends the message to the action bar.
                player.displayClientMessage(Component.translatable("item.minigamesarcade.pet_rock.feeling",
                        PetRockItem.mood(name).withStyle(ChatFormatting.AQUA)).withStyle(ChatFormatting.GRAY), true);
            } else {
                // Two heart particles appear at the block centre, spread 0.15 sideways and 0.1 up,
                // with zero speed.
                server.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        2, 0.15, 0.1, 0.15, 0.0);
                server.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.5F, 1.5F);
                // An unnamed rock is called by the block's own name.
                player.displayClientMessage(Component.translatable("item.minigamesarcade.pet_rock.petted",
                        name != null ? name : state.getBlock().getName()).withStyle(ChatFormatting.AQUA), true);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PetRockBlockEntity(pos, state);
    }
}
