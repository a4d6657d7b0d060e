/*
 * Using the item on the server asks StatsBookNetworking to gather the player's arcade stats and
 * send them, then plays a page-turn sound at the player. The client only reports success.
 */
package com.example.item;

import com.example.compat.Interact;
import com.example.network.StatsBookNetworking;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The arcade stats book: using it sends the player their stats, which the client shows as a book. */
public class StatsBookItem extends Item {

    public StatsBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only a server player can be sent the book, so on the client this block is skipped.
        if (player instanceof ServerPlayer sp) {
            StatsBookNetworking.open(sp);
            // With a null player, the sound goes to every nearby listener, the user included.
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.6F, 1.0F);
        }
        // The stack is handed back untouched, so the book is never used up.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
