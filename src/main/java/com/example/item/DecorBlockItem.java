package com.example.item;

import com.example.arcade.ArcadeProgress;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * A decor block's item. It places like any block item, and each placement counts its decor
 * family (for example "neon_carpet") toward the decorating advancements.
 */
public class DecorBlockItem extends BlockItem {
    private final String family;

    public DecorBlockItem(Block block, Item.Properties properties, String family) {
        super(block, properties);
        // The family name is kept as given and passed on unchanged with each placement.
        this.family = family;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        // Counts only a placement that went through, and only on the server. A refused placement
        // or the client's side of the click counts nothing.
        if (result.consumesAction() && context.getPlayer() instanceof ServerPlayer sp) {
            ArcadeProgress.onDecorPlaced(sp, family);
        }
        return result;
    }
}
