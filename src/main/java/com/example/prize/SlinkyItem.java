package com.example.prize;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * The slinky: set it on the top of a block and it walks away from you, step by step down any
 * stairs, then comes back to you as an item.
 */
public class SlinkyItem extends NoveltyItem {

    public SlinkyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only a top face is somewhere to stand.
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        // Only the server spawns the slinky. The item is consumed on both sides.
        if (context.getLevel() instanceof ServerLevel server) {
            BlockPos pos = context.getClickedPos();
            // Centred on the block, on the surface that was clicked (a slab or stair step counts).
            Vec3 at = new Vec3(pos.getX() + 0.5, context.getClickLocation().y, pos.getZ() + 0.5);
            // It sets off in the direction the player was facing when it was placed.
            server.addFreshEntity(SlinkyEntity.place(server, at, context.getHorizontalDirection(), context.getPlayer()));
            server.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
        // consume leaves a creative player's stack as it is.
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
