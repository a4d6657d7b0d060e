/*
 * Sets up the client side of the casino games: the guide item's screen hook, renderers for the
 * roulette and blackjack block entities, and four packet receivers. Open packets replace the
 * current screen with a new game screen for the given position. Update packets are handed over
 * only when the open screen is of the matching type and streams the same block position; otherwise
 * they are dropped.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.client.platform.BlockEntityRendererRegistry;
import com.example.client.platform.ClientPlayNetworking;
import com.example.item.ArcadeGuideItem;
import com.example.network.BlackjackNetworking;
import com.example.network.RouletteNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class CasinoClient {
    private CasinoClient() {}

    public static void register() {
        // The guide item opens its screen through this static hook, so register must run before
        // the item is used.
        ArcadeGuideItem.openScreen = () -> Minecraft.getInstance().setScreen(new GuideScreen());
        BlockEntityRendererRegistry.register(ModBlockEntities.ROULETTE, RouletteRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.BLACKJACK, BlackjackRenderer::new);

        ClientPlayNetworking.registerGlobalReceiver(RouletteNetworking.OpenPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> ctx.client().setScreen(new RouletteScreen(p.pos()))));
        ClientPlayNetworking.registerGlobalReceiver(RouletteNetworking.MinePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    Screen current = ctx.client().screen;
                    // The position check keeps updates from one table out of a screen showing a
                    // different table.
                    if (current instanceof RouletteScreen screen && screen.streamPos().equals(p.pos())) {
                        screen.onMine(p);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(BlackjackNetworking.OpenPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> ctx.client().setScreen(new BlackjackScreen(p.pos()))));
        ClientPlayNetworking.registerGlobalReceiver(BlackjackNetworking.StatePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    Screen current = ctx.client().screen;
                    if (current instanceof BlackjackScreen screen && screen.streamPos().equals(p.pos())) {
                        screen.onState(p);
                    }
                }));
    }
}
