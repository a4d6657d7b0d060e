package com.example.client.prize;

import com.example.client.platform.EntityRendererRegistry;
import com.example.prize.ModPrizes;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;

/** All client-side prize work: renderers, HUD, and animated item properties. */
public final class PrizeClient {

    private PrizeClient() {
    }

    public static void register() {
        PropellerSpinProperty.register();

        // "using" property for the lollipop and kazoo: 1 while the holder is using this stack.
        for (Item held : new Item[]{
                ModPrizes.JUMBO_LOLLIPOP, ModPrizes.KAZOO}) {
            // Compares by identity, so only the stack actually in use reports 1. A held but unused
            // copy reports 0.
            ItemProperties.register(held, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "using"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1F : 0F);
        }

        EightBallHud.register();

        EntityRendererRegistry.register(ModPrizes.STICKY_HAND_ENTITY, StickyHandRenderer::new);
        EntityRendererRegistry.register(ModPrizes.SLINKY_ENTITY, SlinkyRenderer::new);

        // Bouncy ball: rendered as its item at 0.7 scale.
        EntityRendererRegistry.register(ModPrizes.BOUNCY_BALL_ENTITY,
                context -> new ThrownItemRenderer<>(context, 0.7F, false));

        // Rubber duck: bobs and rolls while in water.
        EntityRendererRegistry.register(ModPrizes.RUBBER_DUCK_ENTITY,
                context -> new ToyRenderer<>(context, ModPrizes.RUBBER_DUCK, 0.55F, (duck, s, partial) -> {
                    // Any water contact counts. Out of water, the state keeps whatever defaults
                    // the renderer gives it.
                    if (duck.getFluidHeight(FluidTags.WATER) > 0) {
                        s.lift = (float) Math.sin(s.ageInTicks * 0.12F) * 0.02F;
                        s.tiltZ = (float) Math.sin(s.ageInTicks * 0.09F) * 5F;
                        s.tiltX = (float) Math.sin(s.ageInTicks * 0.07F + 1F) * 3F;
                    }
                }));

        // Chattering teeth: lie on their side when tipped, squash and rattle while chattering.
        EntityRendererRegistry.register(ModPrizes.CHATTERING_TEETH_ENTITY,
                context -> new ToyRenderer<>(context, ModPrizes.CHATTERING_TEETH, 0.5F, (teeth, s, partial) -> {
                    // Tipped takes precedence, so tipped teeth never squash even while chattering.
                    if (teeth.tipped()) {
                        s.tiltZ = 90F;
                        s.lift = 0.12F;
                    } else if (teeth.chattering()) {
                        s.squash = 1F + 0.12F * (float) Math.sin(s.ageInTicks * 2.2F);
                        s.tiltZ = (float) Math.sin(s.ageInTicks * 3.1F) * 4F;
                    }
                }));
    }
}
