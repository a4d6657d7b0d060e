/*
 * Registers the client renderers: one entity renderer for the hamster and block-entity renderers
 * for the race track and the cage, each created through its renderer's constructor.
 */
package com.example.client.hamster;

import com.example.client.platform.BlockEntityRendererRegistry;
import com.example.client.platform.EntityRendererRegistry;
import com.example.hamster.ModHamsters;

public final class HamsterClient {
    private HamsterClient() {}

    public static void register() {
        EntityRendererRegistry.register(ModHamsters.HAMSTER, HamsterRenderer::new);
        BlockEntityRendererRegistry.register(ModHamsters.RACE_TRACK_ENTITY, HamsterRaceRenderer::new);
        BlockEntityRendererRegistry.register(ModHamsters.CAGE_ENTITY, HamsterCageRenderer::new);
    }
}
