/*
 * Spawns the entity type supplied at construction on the spot the player aims at, turned back
 * toward the player, and takes one item from the stack. Chattering teeth are wound up before they
 * enter the world.
 */
package com.example.prize;

import com.example.compat.Interact;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Drops a toy entity at the aimed spot and removes one from the stack. Chattering teeth are
 *  wound up when placed. */
public class PlaceableToyItem extends NoveltyItem {

    /**
     * A supplier, so the entity type field in ModPrizes is read at use time rather than when the
     * item is built.
     */
    private final Supplier<EntityType<? extends Entity>> type;

    public PlaceableToyItem(Properties properties, Supplier<EntityType<? extends Entity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // SOURCE_ONLY lets the ray stop on fluid source blocks, so toys can be set on still water.
        // A miss returns PASS and uses nothing.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK) return Interact.holder(InteractionResult.PASS, player.getItemInHand(hand));
        ItemStack stack = player.getItemInHand(hand);

        if (level instanceof ServerLevel sl) {
            Entity toy = type.get().create(sl);
            // A null entity ends with FAIL before consume is reached, so the item is kept.
            if (toy == null) return Interact.holder(InteractionResult.FAIL, player.getItemInHand(hand));
            Vec3 at = hit.getLocation();
            // Yaw plus 180 turns the toy to face the player; pitch is zero.
            toy.moveTo(at.x, at.y, at.z, player.getYRot() + 180f, 0f);
            if (toy instanceof com.example.prize.ChatteringTeethEntity teeth) teeth.windUp();
            sl.addFreshEntity(toy);
            sl.playSound(null, at.x, at.y, at.z, SoundEvents.CHICKEN_EGG,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
        }
        // Runs on both sides so the client's stack matches the server's. consume leaves the stack
        // alone for players with infinite materials.
        stack.consume(1, player);
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
