package com.example.block;

import com.example.compat.Interact;
import com.example.item.CabinetSkinItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Golden Cabinet — an arcade cabinet that can't be painted: dyes and
 * {@link CabinetSkinItem}s are refused with a message. It gives off wax and end-rod
 * particles.
 */
public class GoldenCabinetBlock extends ArcadeCabinetBlock {

    public static final MapCodec<GoldenCabinetBlock> CODEC = simpleCodec(GoldenCabinetBlock::new);

    public GoldenCabinetBlock(BlockBehaviour.Properties props) { super(props); }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    /**
     * The golden cabinet never takes paint:
     *   - dye (any colour) or skin item — refused with "no paint" message
     *   - everything else — handled as an empty-hand click
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos,
                                              Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // A stack counts as paint if it is a CabinetSkinItem or the dye item of any of the
        // DyeColor values.
        boolean isPaint = stack.getItem() instanceof CabinetSkinItem;
        for (DyeColor c : DyeColor.values()) {
            isPaint |= stack.is(DyeItem.byColor(c));
        }
        // Dyes and skin items are refused with a message.
        if (!isPaint) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        // The refusal message is sent only from the server. Both sides return SUCCESS, so the item
        // is not used and nothing else happens.
        if (!level.isClientSide()) {
            player.displayClientMessage(Component.translatable(
                    "minigamesarcade.golden.no_paint"), true);
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    /** Wafting wax with the occasional end rod. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        // Particles appear on roughly one call in three. Of those, about one in four is an end rod
        // and the rest are wax.
        if (rng.nextInt(3) != 0) return;
        net.minecraft.core.particles.ParticleOptions particleType;
        // The lower half is lifted by 0.1 so its particles start just above the floor. Each half
        // then spans one block of height.
        double y = pos.getY() + (state.getValue(HALF) == DoubleBlockHalf.LOWER ? 0.1 : 0.0)
                + rng.nextDouble();
        // The horizontal spread is 1.1 wide, from -0.05 to +1.05 relative to the block corner, so
        // particles can drift slightly past the cabinet's sides.
        double x = pos.getX() - 0.05 + rng.nextDouble() * 1.1;
        double z = pos.getZ() - 0.05 + rng.nextDouble() * 1.1;
        particleType = rng.nextInt(4) == 0
                ? ParticleTypes.END_ROD
                : ParticleTypes.WAX_ON;
        // The velocity is a slow upward drift of 0.01 on y only.
        level.addParticle(particleType, x, y, z, 0.0, 0.01, 0.0);
    }
}
