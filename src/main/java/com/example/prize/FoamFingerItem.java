/*
 * Cheers the player the user is aiming at, or the user if no one fits. On the server only, it
 * picks the nearest player in aim within a narrow cone, plays totem and firework particles and
 * sounds above the cheered player's head, shows action-bar messages and puts the item on cooldown.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Point it (right-click) at a player to cheer them: a golden totem flares
 * above their head and both players get a message. Pointing at no one
 * cheers yourself. Each use puts the finger on a short cooldown.
 */
public class FoamFingerItem extends NoveltyItem {
    public FoamFingerItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer self) {
            // Player closest to where you're looking, within a narrow cone and 16 blocks
            ServerPlayer target = null;
            // Starting threshold for the dot product between the look direction and the direction
            // to each player. Only players within about 14 degrees of the look line can win, and a
            // better-aimed player replaces the current best.
            double bestAim = 0.97;
            Vec3 eye = self.getEyePosition();
            Vec3 look = self.getLookAngle();
            for (ServerPlayer p : server.players()) {
                // 256 is 16 squared, so players more than 16 blocks away are skipped. The user and
                // spectators are skipped as well.
                if (p == self || p.isSpectator() || p.distanceToSqr(self) > 256) continue;
                double aim = p.getEyePosition().subtract(eye).normalize().dot(look);
                if (aim > bestAim) { bestAim = aim; target = p; }
            }
            ServerPlayer cheered = target != null ? target : self;
            // Just above the head: the feet height plus the bounding-box height plus 0.4.
            double x = cheered.getX(), y = cheered.getY() + cheered.getBbHeight() + 0.4, z = cheered.getZ();
            server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 30, 0.4, 0.3, 0.4, 0.25);
            server.sendParticles(ParticleTypes.FIREWORK, x, y, z, 10, 0.3, 0.2, 0.3, 0.05);
            server.playSound(null, x, y, z, SoundEvents.VILLAGER_CELEBRATE, SoundSource.PLAYERS, 0.9f, 1.3f);
            server.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 0.6f, 1.2f);
            if (target != null) {
                target.displayClientMessage(Component.translatable("item.minigamesarcade.foam_finger.cheered", self.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
                self.displayClientMessage(Component.translatable("item.minigamesarcade.foam_finger.cheer", target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
            } else {
                self.displayClientMessage(Component.translatable("item.minigamesarcade.foam_finger.self").withStyle(ChatFormatting.GOLD), true);
            }
            // 40 ticks, two seconds. This runs whether someone else or the user was cheered.
            self.getCooldowns().addCooldown(self.getItemInHand(hand).getItem(), 40);
        }
        // SUCCESS is also returned on the client, where nothing else happens.
        return Interact.holder(InteractionResult.SUCCESS, player.getItemInHand(hand));
    }
}
