/*
 * Answers config-directory and loaded-mod queries from FML through one shared instance, reached by
 * getInstance.
 */
package com.example.platform;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code FabricLoader} equivalent, answered from FML.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * The id is a mod id as FML lists it.
     */
    public boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }
}
