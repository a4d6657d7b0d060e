/*
 * Throwing spawns a BouncyBallEntity that carries one copy of the held ball. The entity is
 * launched along the player's view and a throw sound plays. Then the held stack loses one item on
 * both sides.
 */
package com.example.prize;

import com.example.compat.Interact;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The bouncy ball: thrown like a snowball, it ricochets around and lands as the item again. */
public class BouncyBallItem extends NoveltyItem {

    public BouncyBallItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server spawns the entity and the sound. The client skips straight to consuming,
        // so its stack count follows the server's.
        if (level instanceof ServerLevel server) {
            // The copy is taken before the stack shrinks, so the entity still gets a ball when
            // this was the last one.
            BouncyBallEntity ball = new BouncyBallEntity(server, player, stack.copyWithCount(1));
            // Pitch and yaw come from the player's view, 1.2 is the launch speed and 1.0 the
            // random spread.
            ball.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.2F, 1.0F);
            server.addFreshEntity(ball);
            server.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.5F, 1.3F);
        }
        // consume leaves the stack alone for a player with infinite materials, such as one in
        // creative mode.
        stack.consume(1, player);
        return Interact.holder(InteractionResult.SUCCESS, stack);
    }
}
