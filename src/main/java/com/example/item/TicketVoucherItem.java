package com.example.item;

import com.example.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A ticket voucher that stores a custom ticket count in the {@link ModComponents#TICKET_AMOUNT}
 * data component and shows that count in its name.
 */
public class TicketVoucherItem extends Item {

    public TicketVoucherItem(Properties settings) {
        super(settings);
    }

    /** Stored ticket amount, or 0 when unset. */
    public static int amount(ItemStack stack) {
        // A stack without the component reads as 0, which getName treats as "no amount" and falls
        // back to the plain item name.
        return stack.getOrDefault(ModComponents.TICKET_AMOUNT, 0);
    }

    /** A voucher of {@code item} worth {@code amount} tickets (at least 1). */
    public static ItemStack of(net.minecraft.world.item.Item item, int amount) {
        ItemStack stack = new ItemStack(item);
        // Amounts of zero or less become 1, so a voucher made here always has a positive amount
        // and always takes the amount-bearing name.
        stack.set(ModComponents.TICKET_AMOUNT, Math.max(1, amount));
        return stack;
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        int amount = amount(stack);
        // Only a positive stored amount switches to the translated name with the count as its
        // argument; 0 or negative keeps the default name.
        return amount > 0
                ? net.minecraft.network.chat.Component.translatable(
                        "item.minigamesarcade.ticket_voucher.amount", amount)
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltipList, net.minecraft.world.item.TooltipFlag flag) {
        // Each line is appended to the caller's list, so the voucher tooltip shows after whatever
        // lines are already there.
        java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip = provider -> tooltipList.add(provider);
        tooltip.accept(net.minecraft.network.chat.Component.translatable(
                "item.minigamesarcade.ticket_voucher.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
