// Stand-in for Minecraft's FishingRodItem (host, not rebuilt): a use casts a hook, the next use reels it in (no loot).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide()) {
            // Minecraft reels in through the hook, damaging the rod and playing sounds.
            if (player.fishing != null) {
                player.fishing.discard();
            } else {
                level.addFreshEntity(new FishingHook(player, level));
            }
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
