/*
 * Spawns a bumper car entity on top of a clicked block. useOn finds the spawn point at the block's
 * centre and the top of its collision shape via surface, and refuses placement if that spot is
 * blocked or already holds a car. Only the server creates the car with a random colour, plays the
 * placement sound, emits the game event and uses up the item. The client only returns success, so
 * both sides agree on the outcome.
 */
package com.example.item;

import com.example.entity.BumperCarEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Places a {@link BumperCarEntity} with a random colour on top of the clicked block, facing the
 * player's yaw. Consumed unless the player is in creative.
 */
public class BumperCarItem extends Item {

    public BumperCarItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Only the top face is accepted; side or bottom clicks pass so other handling can still
        // run.
        if (context.getClickedFace() != Direction.UP) return InteractionResult.PASS;
        BlockPos on = context.getClickedPos();
        // The height comes from the collision shape, not a fixed +1. For example, a bottom slab at
        // y=64 with a top of 0.5 gives y=64.5, and a full block gives y=65.
        double x = on.getX() + 0.5, y = on.getY() + surface(level, on), z = on.getZ() + 0.5;
        Player player = context.getPlayer();
        // With no player in the context, the car faces yaw 0.
        float yaw = player == null ? 0 : player.getYRot();
        // Don't place a car into blocks or into another car.
        AABB box = new AABB(x - 0.625, y, z - 0.625, x + 0.625, y + 0.75, z + 0.625);
        // The box is 1.25 wide and deep and 0.75 high, centred on the spawn point. The null entity
        // argument excludes nothing, so any car overlapping the box blocks placement.
        if (!level.noCollision(box) || !level.getEntities((Entity) null, box, e -> e instanceof BumperCarEntity).isEmpty()) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide()) {
            // The colour index is drawn from 0 up to COLORS.length - 1, so it always indexes a
            // valid colour.
            BumperCarEntity car = BumperCarEntity.create(level, x, y, z, yaw,
                    level.random.nextInt(BumperCarEntity.COLORS.length)); // a random colour on placement
            level.addFreshEntity(car);
            level.playSound(null, x, y, z, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 0.8f, 1.3f);
            level.gameEvent(player, GameEvent.ENTITY_PLACE, car.position());
            // The stack shrinks when there is no player or the player lacks instabuild, so
            // creative players keep the item.
            if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.minigamesarcade.bumper_car.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.minigamesarcade.bumper_car.tooltip2").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** The top of the collision shape of the block at {@code on}, relative to its position. */
    private static double surface(Level level, BlockPos on) {
        VoxelShape shape = level.getBlockState(on).getCollisionShape(level, on);
        // The empty check keeps the car level with the block's own y instead of reading the
        // maximum of an empty shape.
        return shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y);
    }
}
