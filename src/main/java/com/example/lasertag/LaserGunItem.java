package com.example.lasertag;

import com.example.arcade.ArcadeEconomy;
import com.example.compat.Interact;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Laser Gun: on the client it runs the client fire hook, on the server it fires through
 * {@link LaserTagManager}; a successful shot puts the gun on a short cooldown.
 */
public class LaserGunItem extends Item {

    /** Client-side fire hook; does nothing by default. */
    public static Consumer<Player> CLIENT_FIRE = player -> {};
    /** Client-side check whether the player may fire; always true by default. */
    public static Predicate<Player> CLIENT_CAN_FIRE = player -> true;

    public LaserGunItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        if (world.isClientSide()) {
            if (CLIENT_CAN_FIRE.test(user)) {
                CLIENT_FIRE.accept(user);
                // The client applies the same 6-tick cooldown itself, so the gun shows as cooling
                // down locally without waiting for the server.
                user.getCooldowns().addCooldown(stack.getItem(), ArcadeEconomy.LASERTAG_GUN_COOLDOWN_TICKS);
            }
            // CONSUME is returned even when firing is refused, so a right click never falls
            // through to some other interaction.
            return Interact.holder(InteractionResult.CONSUME, user.getItemInHand(hand));
        }
        // The server cooldown is applied only when the fire call reports a shot; a refused shot
        // leaves the gun usable on the next tick.
        if (user instanceof ServerPlayer sp && LaserTagManager.fire(sp)) {
            user.getCooldowns().addCooldown(stack.getItem(), ArcadeEconomy.LASERTAG_GUN_COOLDOWN_TICKS);
        }
        return Interact.holder(InteractionResult.CONSUME, user.getItemInHand(hand));
    }
}
