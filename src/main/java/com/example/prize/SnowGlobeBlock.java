/*
 * Makes a placed globe answer a bare-hand right-click on the server by calling
 * SnowGlobeItem.shakeShow at the block's bottom centre with 0.6, at most once per COOLDOWN ticks
 * for each globe. The last shake time lives in one static map keyed by dimension and position,
 * shared by every globe and level in the process. onRemove drops a globe's entry when the block is
 * replaced by a different block.
 */
package com.example.prize;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A snow globe on a table. Right-click shakes it: the same chime and snow swirl as the held globe, smaller. */
public class SnowGlobeBlock extends Block {
    /**
     * simpleCodec builds each instance from block properties alone, which matches the one-argument
     * constructor.
     */
    public static final MapCodec<SnowGlobeBlock> CODEC = simpleCodec(SnowGlobeBlock::new);

    /** A base and the glass ball. */
    private static final VoxelShape SHAPE = Shapes.or(Block.box(4, 0, 4, 12, 2, 12), Block.box(5, 2, 5, 11, 9, 11));
    /** Ticks before the same globe can be shaken again, as for the held globe. */
    private static final int COOLDOWN = 40;
    /** Game time each globe was last shaken. */
    private static final Map<GlobalPos, Long> LAST_SHAKE = new HashMap<>();

    public SnowGlobeBlock(BlockBehaviour.Properties properties) {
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
        if (level instanceof ServerLevel server) {
            // immutable() keeps the stored key from changing if the caller passes a mutable
            // position; the dimension puts equal coordinates in different worlds on separate
            // cooldowns.
            GlobalPos key = GlobalPos.of(server.dimension(), pos.immutable());
            long now = server.getGameTime();
            Long last = LAST_SHAKE.get(key);
            // With COOLDOWN 40, a shake at game time 100 ignores clicks at 101 to 139 and allows
            // one at 140; a stored time ahead of now counts as stale rather than locking the globe
            // out.
            if (last == null || now - last >= COOLDOWN || now < last) {
                LAST_SHAKE.put(key, now);
                SnowGlobeItem.shakeShow(server, Vec3.atBottomCenterOf(pos), 0.6);
            }
        }
        // SUCCESS is returned on both sides and during the cooldown too, so the click is always
        // consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A state change that keeps the same block leaves the entry in place; the entry goes only
        // when the block itself is replaced.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            LAST_SHAKE.remove(GlobalPos.of(server.dimension(), pos));
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
