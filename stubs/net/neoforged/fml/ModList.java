// Stand-in for FML's ModList (host, not rebuilt): the loaded mods are minecraft, neoforge and minigamesarcade.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed set here; the real ModList reports the mods actually loaded.
     */
    private final Set<String> loaded = Set.of("minecraft", "neoforge", "minigamesarcade");

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
