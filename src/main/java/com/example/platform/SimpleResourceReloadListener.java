/*
 * Builds a reload listener out of two steps. load prepares data on the background executor, then
 * apply uses that data on the game executor, and reload chains them through the preparation
 * barrier.
 */
package com.example.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * {@code SimpleFabricResourceReloadListener} equivalent.
 */
public interface SimpleResourceReloadListener<T> extends PreparableReloadListener {

    /**
     * The id is not used by reload.
     */
    ResourceLocation getFabricId();

    CompletableFuture<T> load(ResourceManager manager, ProfilerFiller profiler, Executor executor);

    CompletableFuture<Void> apply(T data, ResourceManager manager, ProfilerFiller profiler, Executor executor);

    @Override
    default CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier barrier,
                                           ResourceManager manager,
                                           ProfilerFiller preparationsProfiler,
                                           ProfilerFiller reloadProfiler,
                                           Executor backgroundExecutor,
                                           Executor gameExecutor) {
        // load runs first with the preparation profiler. Its result waits at the barrier, so every
        // listener finishes preparing before any one applies. Only after that does apply run on
        // the game executor with the reload profiler.
        return load(manager, preparationsProfiler, backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenCompose(data -> apply(data, manager, reloadProfiler, gameExecutor));
    }
}
