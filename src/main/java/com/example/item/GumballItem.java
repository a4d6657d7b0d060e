package com.example.item;

import com.example.network.GumballNetworking;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A gumball of one colour. Finishing it blows a bubble in its colour through {@link GumballNetworking};
 * the tooltip shows the colour's flavour and effect lines.
 */
public class GumballItem extends Item {

    /**
     * Used only to build the lang keys "item.minigamesarcade.gumball_<color>.flavour" and
     * ".effect".
     */
    private final String color;
    private final int rgb;

    public GumballItem(final Item.Properties properties, final String color, final int rgb) {
        super(properties);
        this.color = color;
        this.rgb = rgb;
    }

    /** The gumball's packed RGB colour. */
    public int rgb() {
        return this.rgb;
    }

    /** Blows a bubble in the gumball's colour on the entity that finished eating it. */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The parent runs first so eating applies normally, and its returned stack is kept as the
        // result.
        final ItemStack result = super.finishUsingItem(stack, level, entity);
        if (!level.isClientSide()) {
            // Only server players are passed as the extra target. For other entities the last
            // argument is null.
            GumballNetworking.blowBubble(entity, this.rgb, entity instanceof ServerPlayer sp ? sp : null);
        }
        return result;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context, final List<Component> compatTooltip, final TooltipFlag flag) {
        final Consumer<Component> tooltip = compatTooltip::add;
        tooltip.accept(Component.translatable("item.minigamesarcade.gumball_" + this.color + ".flavour").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.minigamesarcade.gumball_" + this.color + ".effect").withStyle(ChatFormatting.GRAY));
    }
}
