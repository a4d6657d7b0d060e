package com.example.item;

import com.example.arcade.AmbientMusic;
import com.example.block.decor.DiscoBallBlock;
import com.example.compat.Interact;
import com.example.platform.UseBlockCallback;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The sound tuner. Right-clicking a music machine or a disco ball with it cycles the client's sound
 * settings to that machine; right-clicking air opens the settings when sneaking and shows a hint otherwise.
 */
public class SoundTunerItem extends Item {

    /**
     * Client-only hooks, set from the client side so this class stays free of client classes.
     * {@code usedMachine} records a machine clicked without the tuner; {@code cycleMachine} is called when
     * a machine is clicked with the tuner.
     */
    public interface ClientHooks {
        void openSettings();
        void cycleMachine(BlockPos source);
        void hint();
        void usedMachine(BlockPos source);
    }

    public static ClientHooks client;

    public SoundTunerItem(final Item.Properties properties) {
        super(properties);
    }

    /** Registers the block-use hook that handles clicks on music machines and disco balls. */
    public static void registerEvents() {
        // Runs for every block use by every player, so clicks on anything other than a machine or
        // disco ball must pass right away.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player.isSpectator()) return InteractionResult.PASS;
            final BlockPos clicked = hit.getBlockPos();
            final BlockState state = level.getBlockState(clicked);
            final boolean disco = state.getBlock() instanceof DiscoBallBlock;
            if (!disco && !AmbientMusic.isMachine(state)) return InteractionResult.PASS;
            // Without a tuner, both the machine and the disco ball get their normal use, because
            // PASS lets the click continue.
            if (!(player.getItemInHand(hand).getItem() instanceof SoundTunerItem)) {
                // Without the tuner: only remember the machine on the client, and let the click go through.
                if (!disco && level.isClientSide() && client != null && hand == InteractionHand.MAIN_HAND) {
                    // Only main-hand clicks are recorded, so a click that fires for both hands is
                    // recorded once.
                    client.usedMachine(AmbientMusic.primary(state, clicked));
                }
                return InteractionResult.PASS;
            }
            // A disco ball is keyed by its own position, a machine by its primary position.
            if (level.isClientSide() && client != null) {
                // immutable() copies the clicked position, so a mutable hit position cannot change
                // after it is stored.
                client.cycleMachine(disco ? clicked.immutable() : AmbientMusic.primary(state, clicked));
            }
            // SUCCESS on both sides stops the block's own use while the tuner is held.
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() && client != null) {
            // Sneaking opens the settings; a plain use only shows the hint.
            if (player.isSecondaryUseActive()) client.openSettings(); else client.hint();
        }
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> compatTooltip, TooltipFlag flag) {
        final Consumer<Component> tooltip = compatTooltip::add;
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip2").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip3").withStyle(ChatFormatting.DARK_AQUA));
    }
}
