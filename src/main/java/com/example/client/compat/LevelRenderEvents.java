package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Level-render notifications mapped onto NeoForge's stage events:
 * {@code COLLECT_SUBMITS} fires after translucent blocks.
 *
 * <p>All listeners share one context built over the main buffer source, whose
 * batch is ended once after every listener has run. The event listener is
 * registered lazily on the first subscription.
 */
public final class LevelRenderEvents {

    /**
     * The only event; listeners run in registration order.
     */
    public static final Event COLLECT_SUBMITS = new Event();

    /**
     * Guards against adding the bus listener more than once; it is never reset.
     */
    private static boolean hooked;

    private LevelRenderEvents() {
    }

    public static final class Event {

        private final List<Consumer<LevelRenderContext>> listeners = new ArrayList<>();

        private Event() {
        }

        public void register(final Consumer<LevelRenderContext> listener) {
            listeners.add(listener);
            // The first registration installs the bus listener; later ones only append.
            hook();
        }
    }

    private static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, ctx -> {
            // Runs once per frame, only at the after-translucent-blocks stage.
            if (ctx.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                return;
            }
            // A fresh identity pose per frame, so listeners get no camera transform applied.
            final var poseStack = new PoseStack();
            final MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            // One context is shared by every listener, and the collector is the shared instance
            // rebound to the main buffers.
            final var context = new LevelRenderContext(poseStack, SubmitNodeCollector.of(buffers));
            for (final var listener : COLLECT_SUBMITS.listeners) {
                listener.accept(context);
            }
            // One endBatch after all listeners flushes everything they drew.
            buffers.endBatch();
        });
    }
}
