/*
 * Turns hamsters into items and back: the item keeps the look, wins and custom name in data
 * components, and dyes itself to the fur colour. A look is rolled and written to the stack the
 * first time one is needed, so a fresh item is a mystery until then. Using the item on a block
 * spawns a tamed, persistent hamster beside the clicked face with the stack's data, and the
 * tooltip lists fur, hat, outfit and wins.
 */
package com.example.hamster;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A spawn/storage item: the hamster's look, name and wins live in item components, and it carries
 *  the dyed fur colour so it reads like the live hamster. */
public class HamsterItem extends Item {

    public HamsterItem(Properties properties) {
        super(properties);
    }

    /** A hamster item with its look, wins, fur dye and optional custom name set. */
    public static ItemStack stack(HamsterLook look, @Nullable Component name, int wins) {
        ItemStack stack = new ItemStack(ModHamsters.HAMSTER_ITEM);
        // Wins are stored only when positive, so a zero-win item has no WINS component and reads
        // back 0 through getOrDefault.
        if (wins > 0) {
            stack.set(ModHamsters.WINS, wins);
        }
        setLook(stack, look);
        if (name != null) {
            stack.set(DataComponents.CUSTOM_NAME, name);
        }
        return stack;
    }

    /** Set the look component and dye the item to the fur's colour so it reads like the hamster. */
    public static void setLook(ItemStack stack, HamsterLook look) {
        stack.set(ModHamsters.LOOK, look.pack());
        // The mask keeps only the low 24 RGB bits, e.g. 0xFF112233 becomes 0x112233.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(HamsterLook.FUR_BODY[look.fur()] & 0xFFFFFF, false));
    }

    /** The stack's look, or null for the unrolled mystery item. */
    @Nullable
    public static HamsterLook peek(ItemStack stack) {
        Integer packed = stack.get(ModHamsters.LOOK);
        return packed == null ? null : HamsterLook.unpack(packed);
    }

    /** The stack's look, rolling and saving one if it has none yet. */
    public static HamsterLook look(ItemStack stack, RandomSource random) {
        HamsterLook look = peek(stack);
        // Rolling writes the new look back into the stack, so later calls on the same stack return
        // the same look instead of rolling again.
        if (look == null) {
            look = HamsterLook.randomFur(random);
            setLook(stack, look);
        }
        return look;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            // The client reports success without spawning; only the server creates the hamster and
            // shrinks the stack.
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        // The hamster spawns in the block next to the clicked face, centred on it.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        HamsterEntity hamster = ModHamsters.HAMSTER.create(serverLevel);
        if (hamster == null) {
            return InteractionResult.FAIL;
        }
        // Adding 180 to the player's yaw turns the hamster to face the player.
        hamster.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot() + 180f, 0f);
        hamster.setLook(look(stack, serverLevel.getRandom()));
        hamster.setWins(stack.getOrDefault(ModHamsters.WINS, 0));
        // The spawning player becomes the owner, which the owner-only treat, sit and pickup
        // handling depends on.
        hamster.tame(player);
        hamster.setPersistenceRequired();
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            hamster.setCustomName(name);
        }
        serverLevel.addFreshEntity(hamster);
        serverLevel.playSound(null, pos, SoundEvents.RABBIT_AMBIENT, SoundSource.NEUTRAL, 0.8f, 1.6f);
        // The stack is shrunk only after the hamster is added, so a failed create leaves the item
        // untouched.
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Consumer<Component> lines = tooltip::add;
        HamsterLook look = peek(stack);
        // An item with no look yet shows only the mystery line in place of fur, hat and outfit.
        if (look == null) {
            lines.accept(Component.translatable("item.minigamesarcade.hamster.mystery").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            lines.accept(Component.translatable("item.minigamesarcade.hamster.fur",
                    Component.translatable("minigamesarcade.hamster.fur." + HamsterLook.FURS[look.fur()])).withStyle(ChatFormatting.GOLD));
            // Index 0 means no hat and is skipped; outfits below follow the same rule.
            if (look.hat() > 0) {
                lines.accept(Component.translatable("item.minigamesarcade.hamster.wearing",
                        Component.translatable("minigamesarcade.hamster.hat." + HamsterLook.HATS[look.hat()])).withStyle(ChatFormatting.AQUA));
            }
            if (look.outfit() > 0) {
                lines.accept(Component.translatable("item.minigamesarcade.hamster.wearing",
                        Component.translatable("minigamesarcade.hamster.outfit." + HamsterLook.OUTFITS[look.outfit()])).withStyle(ChatFormatting.AQUA));
            }
        }
        int wins = stack.getOrDefault(ModHamsters.WINS, 0);
        if (wins > 0) {
            lines.accept(Component.translatable("item.minigamesarcade.hamster.wins", wins).withStyle(ChatFormatting.YELLOW));
        }
        lines.accept(Component.translatable("item.minigamesarcade.hamster.tooltip1").withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("item.minigamesarcade.hamster.tooltip2").withStyle(ChatFormatting.GRAY));
    }
}
