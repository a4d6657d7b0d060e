/*
 * Lets a player sit on the stool by right-clicking it. On the server it finds or clears any seat
 * entity in the block's cell, makes a new one on the cushion, and mounts the player on it. The
 * client only reports success, so all seat creation, riding and sound happen on the server.
 */
package com.example.block.decor;

import com.example.entity.SeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A bar stool: right-click to sit on it. The seat entity vanishes when the rider gets off. */
public class ArcadeStoolBlock extends Block {
    /**
     * Built from the properties-only constructor, so the block carries no other settings.
     */
    public static final MapCodec<ArcadeStoolBlock> CODEC = simpleCodec(ArcadeStoolBlock::new);

    /** Round-ish base plate, a thin post and a cushion on top. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(4, 0, 4, 12, 1, 12),
            Block.box(7, 1, 7, 9, 10, 9),
            Block.box(3, 10, 3, 13, 12, 13));
    /** Cushion top, in blocks; the rider sits here. */
    private static final double SEAT_Y = 12 / 16.0;

    public ArcadeStoolBlock(BlockBehaviour.Properties properties) {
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
        // On the client no entity is touched; the server does all the work.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // Already sitting here: nothing to do.
        if (player.getVehicle() instanceof SeatEntity seat && seat.blockPosition().equals(pos)) {
            return InteractionResult.SUCCESS;
        }
        // The search box is the whole one-block cell, which contains any seat this method spawned
        // there.
        AABB cell = new AABB(pos);
        for (SeatEntity seat : server.getEntitiesOfClass(SeatEntity.class, cell)) {
            // Someone else holds the stool; an empty leftover seat is cleared.
            if (!seat.getPassengers().isEmpty()) {
                return InteractionResult.CONSUME;
            }
            seat.discard();
        }
        // Leaves any other vehicle, such as another stool's seat, before mounting this one.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        SeatEntity seat = SeatEntity.create(server, pos.getX() + 0.5, pos.getY() + SEAT_Y, pos.getZ() + 0.5);
        seat.setYRot(player.getYRot());
        server.addFreshEntity(seat);
        // Riding is forced; if the mount still fails, the fresh seat is removed so no empty seat
        // is left behind.
        if (!player.startRiding(seat, true)) {
            seat.discard();
            return InteractionResult.CONSUME;
        }
        server.playSound(null, pos, SoundEvents.WOOL_STEP, SoundSource.BLOCKS, 0.5F, 1.2F);
        return InteractionResult.SUCCESS;
    }
}
