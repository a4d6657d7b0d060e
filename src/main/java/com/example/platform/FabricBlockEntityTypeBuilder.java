/*
 * Holds a factory and a block list until build turns them into a vanilla BlockEntityType. The
 * constructor is private, so create is the only way to start one.
 */
package com.example.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@code FabricBlockEntityTypeBuilder} equivalent over {@code BlockEntityType.Builder}; the built
 * type is registered by the caller.
 */
public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {

    private final Factory<? extends T> factory;
    /**
     * The varargs array is kept as given and only read when build runs.
     */
    private final Block[] blocks;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, Block[] blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory,
                                                                                Block... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, blocks);
    }

    public BlockEntityType<T> build() {
        // The factory is adapted to the vanilla supplier by method reference. The null passed to
        // build means no data-fixer type is attached to the block entity type.
        return BlockEntityType.Builder.<T>of(factory::create, blocks).build(null);
    }

    /**
     * Has the same shape as the vanilla block entity supplier, which build adapts it to.
     */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
