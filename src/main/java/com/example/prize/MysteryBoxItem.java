/*
 * Turns a right-click on a mystery box into the next, smaller box in a three-step chain, and the
 * last step into a random prize from ModPrizes.randomBoxPrize. Only the server changes the stack;
 * the client just reports success.
 */
package com.example.prize;

import com.example.compat.Interact;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.level.Level;

/** Right-click: the cardboard yields a smaller box. The smallest one opens for a real prize. */
public class MysteryBoxItem extends NoveltyItem {
    private final int layer; // 0 = full box, 1 = smaller box, 2 = tiny box holding the prize

    public MysteryBoxItem(Item.Properties properties, int layer) {
        super(properties);
        this.layer = layer;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Pitch rises with depth: 1.0 at layer 0, 1.35 at layer 1 and 1.7 at layer 2.
            sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.BARREL_OPEN,
                    SoundSource.PLAYERS, 0.8f, 1.0f + layer * 0.35f);
            ItemStack inside;
            if (layer < 2) {
                // Layer 0 yields the smaller box and layer 1 the tiny one. The message key ends in
                // the layer number, so .inner.0 or .inner.1.
                inside = new ItemStack(layer == 0 ? ModPrizes.MYSTERY_BOX_SMALLER
                        : ModPrizes.MYSTERY_BOX_TINY);
                sp.displayClientMessage(Component.translatable(
                        "item.minigamesarcade.mystery_box.inner." + layer)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                // The prize is drawn from the server level's random source and named in the
                // action-bar message.
                inside = ModPrizes.randomBoxPrize(sl.getRandom());
                sp.displayClientMessage(Component.translatable(
                        "item.minigamesarcade.mystery_box.prize", inside.getHoverName())
                        .withStyle(ChatFormatting.GOLD), true);
                sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.5f);
                sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, sp.getX(), sp.getY() + 1.2,
                        sp.getZ(), 20, 0.3, 0.3, 0.3, 0.2);
            }
            // createFilledResult takes one box from the stack. If that empties the hand, the new
            // item takes its place; otherwise it goes to the inventory.
            return Interact.holder(InteractionResult.SUCCESS, ItemUtils.createFilledResult(stack, player, inside, false));
        }
        // On the client the stack is left as it is and success is reported.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
