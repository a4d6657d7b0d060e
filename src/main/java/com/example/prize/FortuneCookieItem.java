/*
 * Handles finishing eating the cookie. After the superclass step, the server plays crack effects,
 * puts a random fortune slip in the eater's inventory and records progress. Then it either shows a
 * crumbs message or gives 1 to 20 prize items. The chosen fortune's text is shown on the action
 * bar 30 ticks later. The superclass result is returned on every path.
 */
package com.example.prize;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Eat it to crack it open: a fortune slip lands in your inventory, usually
 * with a handful of tickets, occasionally just crumbs. The fortune text is
 * shown shortly after.
 */
public class FortuneCookieItem extends NoveltyItem {
    private static final float CRUMBS_CHANCE = 0.3f;
    private static final int MAX_TICKETS = 20;

    public FortuneCookieItem(Item.Properties properties) { super(properties); }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Called first, so its effects happen even on the client or for non-player eaters, which
        // return here unchanged.
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return result;
        server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TURTLE_EGG_CRACK, SoundSource.PLAYERS, 0.7f, 1.5f);
        server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(this)), player.getX(), player.getEyeY() - 0.2, player.getZ(), 8, 0.15, 0.1, 0.15, 0.05);
        // The slip goes straight into the inventory, or drops if it's full
        FortunePaperItem.Fortune fortune = FortunePaperItem.Fortune.random(server.getRandom());
        ItemStack paper = FortunePaperItem.of(fortune);
        ArcadeProgress.award(player, "fortune_favours", "cracked");
        // If the slip doesn't fit in the inventory, it is dropped at the player instead.
        if (!player.getInventory().add(paper)) player.drop(paper, false);
        server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 1.2f);
        // Either crumbs or a handful of tickets
        if (server.getRandom().nextFloat() < CRUMBS_CHANCE) {
            player.displayClientMessage(Component.translatable("item.minigamesarcade.fortune_cookie.crumbs").withStyle(ChatFormatting.GRAY), true);
        } else {
            // nextInt(20) gives 0 to 19, so the player gets 1 to 20.
            int n = 1 + server.getRandom().nextInt(MAX_TICKETS);
            ArcadeNetworking.giveItems(player, ArcadeEconomy.prizeItem(), n);
            player.displayClientMessage(Component.translatable("item.minigamesarcade.fortune_cookie.tickets", n).withStyle(ChatFormatting.YELLOW), true);
            server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        // Show the fortune after a short delay
        PrizeTicks.later(server, 30, () -> player.displayClientMessage(
                Component.literal("\u201c").append(fortune.text()).append("\u201d")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true));
        return result;
    }
}
