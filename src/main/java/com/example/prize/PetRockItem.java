/*
 * Gives each pet rock a random name the first time the server ticks it in an inventory, and shows
 * a mood in its tooltip that is worked out from the wall clock and that name. Right-click petting
 * sends hearts, a sound and a message, then puts the item on a one-second cooldown; the stack is
 * never used up. Name and mood are linked through the CUSTOM_NAME component: inventoryTick writes
 * it and appendHoverText feeds it into mood().
 */
package com.example.prize;

import com.example.compat.Interact;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A named pet rock whose mood changes every 20 minutes. */
public class PetRockItem extends BlockItem {

    /**
     * Sixteen names, picked uniformly and written only when the stack has no custom name yet, so
     * an anvil name is kept.
     */
    public static final String[] NAMES = {"Gneiss Guy", "Rocky", "Dwayne", "Pebbles", "Sir Stoney",
            "Cobble Bob", "Boulder Dash", "Shale O'Neal", "Marble Lous", "Gravelle",
            "Rock Lobster", "Slate Expectations", "Igneous Ignatius", "Pumice Pal",
            "Basalt Benny", "Flint Eastwood"};

    private static final int MOODS = 12;
    /**
     * 1,200,000 ms. Because it divides epoch time, every rock changes mood at the same moments.
     */
    private static final long MOOD_MS = 20 * 60 * 1000L; // new feeling every 20 minutes

    public PetRockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** The rock's current feeling, offset by a seed taken from its name. */
    public static MutableComponent mood(@Nullable Component name) {
        // A String hashCode can be negative. All unnamed rocks use seed 0 and so share one mood.
        int seed = name != null ? name.getString().hashCode() : 0;
        // floorMod keeps the result in 0..11 even for negative sums. Example: 1000 elapsed periods
        // plus seed -7 gives 993, and 993 mod 12 = 9, so the key ends in .mood.9.
        int mood = Math.floorMod(System.currentTimeMillis() / MOOD_MS + seed, MOODS);
        return Component.translatable("item.minigamesarcade.pet_rock.mood." + mood);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server picks the name, so the random choice is made once rather than separately
        // on each side.
        if (!(level instanceof ServerLevel sl)) return;
        if (!stack.has(DataComponents.CUSTOM_NAME)) {
            String name = NAMES[sl.getRandom().nextInt(NAMES.length)];
            // Italic is turned off because custom names render italic by default.
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(name).withStyle(s -> s.withItalic(false)));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltips, TooltipFlag flag) {
        tooltips.add(Component.translatable(getDescriptionId() + ".desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The mood is worked out again each time the tooltip is built, so it changes over time
        // without any stored state.
        tooltips.add(Component.translatable("item.minigamesarcade.pet_rock.feeling",
                mood(stack.get(DataComponents.CUSTOM_NAME)).withStyle(ChatFormatting.AQUA))
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            Vec3 look = player.getLookAngle();
            // Two hearts about 0.6 blocks ahead horizontally, just below eye height.
            sl.sendParticles(ParticleTypes.HEART, player.getX() + look.x * 0.6,
                    player.getEyeY() - 0.3, player.getZ() + look.z * 0.6, 2, 0.15, 0.1, 0.15, 0.0);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.STONE_HIT, SoundSource.PLAYERS, 0.5f, 1.5f);
            sp.displayClientMessage(Component.translatable(
                    "item.minigamesarcade.pet_rock.petted", stack.getHoverName())
                    .withStyle(ChatFormatting.AQUA), true);
            // 20 ticks, or one second. The cooldown is set on the item, so it covers every pet
            // rock stack the player holds.
            player.getCooldowns().addCooldown(stack.getItem(), 20);
        }
        // Both sides return the unchanged stack; nothing is consumed.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
