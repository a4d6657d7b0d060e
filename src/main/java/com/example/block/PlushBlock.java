package com.example.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A small plush: a centred box {@code 2 * half} pixels wide and {@code height} pixels tall.
 * Right-click squeezes it: a soft squish, raised by the squeak shift, and, if it has a
 * {@link Voice}, now and then its voice.
 */
public class PlushBlock extends Block {

    /**
     * What a plush says when squeezed: the sound, its pitch, how far the pitch wanders either way,
     * the volume, and the chance (0 to 1) that a squeeze makes it speak.
     */
    public record Voice(SoundEvent sound, float pitch, float spread, float volume, float chance) {
        /** A mob's own sound, played a little high and soft as a toy would. */
        public static Voice mob(SoundEvent sound) {
            // Pitch 1.25 ± 0.1 at volume 0.6; the toy speaks on about half of all squeezes.
            return new Voice(sound, 1.25F, 0.1F, 0.6F, 0.5F);
        }
    }

    private final VoxelShape shape;
    private final @Nullable Voice voice;
    private final float squeakShift;

    public PlushBlock(BlockBehaviour.Properties properties, float half, float height, @Nullable Voice voice, float squeakShift) {
        super(properties);
        // half is measured in pixels from the cell centre at 8. half = 4 gives x and z from 4 to
        // 12, 8 pixels wide; values above 8 reach past the cell.
        this.shape = Block.box(8 - half, 0, 8 - half, 8 + half, height, 8 + half);
        this.voice = voice;
        this.squeakShift = squeakShift;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            RandomSource random = level.getRandom();
            // A null player means everyone nearby hears it, including the one who squeezed.
            level.playSound(null, pos, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.8F,
                    1.1F + squeakShift + random.nextFloat() * 0.1F);
            // nextFloat is in [0, 1), so a chance of 0 never speaks and a chance of 1 always does.
            if (voice != null && random.nextFloat() < voice.chance()) {
                // The factor lies in [-1, 1), so the pitch wanders by up to spread either way. For
                // mob(): 1.15 to just under 1.35.
                float pitch = voice.pitch() + (random.nextFloat() * 2 - 1) * voice.spread();
                level.playSound(null, pos, voice.sound(), SoundSource.BLOCKS, voice.volume(), pitch);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
