package com.example.client;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.client.compat.ItemTints;
import com.example.prize.ModPrizes;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

/**
 * The block models' render layers: machines with glass cases or cut-out parts draw cutout, the
 * snow globe translucent. Item tints that belong to the models (the dyed hamster item) are
 * registered here too, early in client start so they are in place before the colour event.
 */
public final class BlockRenderLayers {
    private BlockRenderLayers() {}

    public static void register() {
        // Blocks listed here draw cutout; a machine with glass or cut-out parts left off this list
        // draws its transparent pixels solid.
        for (Block b : new Block[]{ModBlocks.CLAW_MACHINE, ModBlocks.COIN_PUSHER, ModBlocks.STACKER_MACHINE,
                ModBlocks.PRIZE_COUNTER, ModBlocks.PINBALL_MACHINE, ModBlocks.PHOTO_BOOTH, ModBlocks.BALL_PIT,
                ModBlocks.HOOP_SHOT, ModBlocks.PRIZE_WHEEL, ModDecor.GUMBALL_MACHINE}) {
            ItemBlockRenderTypes.setRenderLayer(b, RenderType.cutout());
        }
        // Only the snow globe needs translucent blending.
        ItemBlockRenderTypes.setRenderLayer(ModPrizes.SNOW_GLOBE_BLOCK, RenderType.translucent());
        ItemTints.register();
    }
}
