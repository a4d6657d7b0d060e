package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The Bear Snip machine, a cabinet that runs only Bear Snip. PANDA, kept on both halves,
 * makes the next win give the giant panda plush instead of the bear; ArcadeNetworking
 * re-rolls it after each win.
 */
public class BearSnipMachineBlock extends ArcadeCabinetBlock {
    public static final MapCodec<BearSnipMachineBlock> CODEC = simpleCodec(BearSnipMachineBlock::new);
    /**
     * Lives on both halves of the cabinet, so either half's state can be checked for the next
     * prize.
     */
    public static final BooleanProperty PANDA = BooleanProperty.create("panda");

    public BearSnipMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // False by default: a freshly placed machine gives the bear on its first win.
        registerDefaultState(defaultBlockState().setValue(PANDA, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Added after the cabinet's own properties, which super registers.
        builder.add(PANDA);
    }
}
