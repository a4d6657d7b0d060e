package com.example.item;

import com.example.compat.Interact;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The arcade guide. Right-clicking it on the client opens the guide screen through {@link #openScreen}.
 */
public class ArcadeGuideItem extends Item {
    /**
     * Client-set hook that opens the guide screen; the screen classes are client-only, so this stays null
     * on the server.
     */
    public static Runnable openScreen;

    public ArcadeGuideItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The client check stops the hook from running on the server. The null check covers the
        // time before the client sets the hook.
        if (level.isClientSide() && ArcadeGuideItem.openScreen != null) {
            ArcadeGuideItem.openScreen.run();
        }
        // Returns SUCCESS on both sides, and the held stack is never consumed.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> compatTooltip, TooltipFlag flag) {
        // Adapts the list to a Consumer, so the lines below are written the same way as in the
        // other items.
        final Consumer<Component> tooltip = compatTooltip::add;
        tooltip.accept(Component.translatable("item.minigamesarcade.arcade_guide.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
