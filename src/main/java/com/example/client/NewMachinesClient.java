/*
 * Wires up the client side of several arcade machines: network receivers for the crash and quiz
 * screens, block-entity renderers, a water tint for the HOOK_A_DUCK block, an entity renderer, and
 * the holiday and golf client setup. Each receiver hops onto the client thread with execute before
 * touching screens. Open payloads replace whatever screen is showing. State, question, reveal and
 * end payloads are passed on only when the matching screen is open for the same block position;
 * otherwise they are dropped.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.ModBlocks;
import com.example.client.golf.GolfClient;
import com.example.client.platform.BlockEntityRendererRegistry;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ColorProviderRegistry;
import com.example.client.platform.EntityRendererRegistry;
import com.example.entity.ModEntities;
import com.example.network.CrashNetworking;
import com.example.network.QuizNetworking;

import net.minecraft.client.renderer.BiomeColors;

public final class NewMachinesClient {
    private NewMachinesClient() {}

    public static void register() {
        // Opening needs no type check; it simply replaces the current screen.
        ClientPlayNetworking.registerGlobalReceiver(CrashNetworking.OpenPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> ctx.client().setScreen(new CrashScreen(payload.pos()))));
        ClientPlayNetworking.registerGlobalReceiver(CrashNetworking.StatePayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    // The position check keeps updates for another machine away from a screen
                    // opened on a different block.
                    if (ctx.client().screen instanceof CrashScreen s
                            && s.streamPos().equals(payload.pos())) {
                        s.onState(payload);
                    }
                }));

        // The quiz open payload also carries a top value, passed straight to QuizScreen with the
        // position.
        ClientPlayNetworking.registerGlobalReceiver(QuizNetworking.OpenPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() ->
                        ctx.client().setScreen(new QuizScreen(payload.pos(), payload.top()))));
        ClientPlayNetworking.registerGlobalReceiver(QuizNetworking.QuestionPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    if (ctx.client().screen instanceof QuizScreen s
                            && s.streamPos().equals(payload.pos())) {
                        s.onQuestion(payload);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(QuizNetworking.RevealPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    if (ctx.client().screen instanceof QuizScreen s
                            && s.streamPos().equals(payload.pos())) {
                        s.onReveal(payload);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(QuizNetworking.EndPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    if (ctx.client().screen instanceof QuizScreen s
                            && s.streamPos().equals(payload.pos())) {
                        s.onEnd(payload);
                    }
                }));

        BlockEntityRendererRegistry.register(ModBlockEntities.SHOOTING_GALLERY, ShootingGalleryRenderer::new);
        ClientGallery.register();

        BlockEntityRendererRegistry.register(ModBlockEntities.HOOK_A_DUCK, HookADuckRenderer::new);
        // tint 0 is the water: biome water color, or the default water color without a world
        ColorProviderRegistry.BLOCK.register((state, world, pos, tintIndex) -> {
            // Other tint indexes return opaque white, which leaves those faces untinted.
            if (tintIndex != 0) return 0xFFFFFFFF;
            return world != null && pos != null
                    ? BiomeColors.getAverageWaterColor(world, pos) : 0x3F76E4;
        }, ModBlocks.HOOK_A_DUCK);

        EntityRendererRegistry.register(ModEntities.BUMPER_CAR, BumperCarRenderer::new);

        HolidayDecor.register();
        GolfClient.register();
    }
}
