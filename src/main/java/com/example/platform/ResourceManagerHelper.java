/*
 * Queues factories for server data reload listeners. NeoPlatform calls each factory on every
 * AddReloadListenerEvent and adds the listener it returns, so the factories have to be queued
 * before a reload starts.
 */
package com.example.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * {@code ResourceManagerHelper} equivalent: reload listeners are queued and
 * registered on NeoForge's {@code AddReloadListenerEvent}.
 */
public final class ResourceManagerHelper {

    /**
     * The one instance that get gives out; all its methods write to the shared static list.
     */
    private static final ResourceManagerHelper SERVER_DATA = new ResourceManagerHelper();

    /**
     * Copy-on-write, so the event can iterate while another thread adds factories.
     */
    static final List<Function<HolderLookup.Provider, ? extends PreparableReloadListener>> SERVER =
            new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    /** The Fabric-named accessor. */
    public static ResourceManagerHelper get(PackType type) {
        // Any pack type other than server data is refused with an exception instead of being
        // queued.
        if (type != PackType.SERVER_DATA) {
            throw new UnsupportedOperationException("Only server data reload listeners are supported here");
        }
        return SERVER_DATA;
    }

    /**
     * The factory gets the registry access of each reload event. The id argument is not stored.
     */
    public void registerReloadListener(ResourceLocation id,
                                       Function<HolderLookup.Provider, ? extends PreparableReloadListener> factory) {
        SERVER.add(factory);
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        // Wrapped as a factory that ignores the registries, so the same listener instance is added
        // on every reload.
        SERVER.add(registries -> listener);
    }
}
