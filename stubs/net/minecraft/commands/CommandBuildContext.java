// Stand-in for Minecraft's CommandBuildContext (host, not rebuilt): the registries commands are built against.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public class CommandBuildContext {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public HolderLookup.Provider registries() {
        return registries;
    }
}
