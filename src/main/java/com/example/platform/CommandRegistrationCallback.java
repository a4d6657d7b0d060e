/*
 * Holds the listeners that add commands to the server's command dispatcher; NeoPlatform calls each
 * of them from NeoForge's RegisterCommandsEvent.
 */
package com.example.platform;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * {@code CommandRegistrationCallback} equivalent.
 */
public final class CommandRegistrationCallback {

    public static final Event<Callback> EVENT = new Event<>();

    private CommandRegistrationCallback() {
    }

    @FunctionalInterface
    public interface Callback {
        /**
         * Gets the dispatcher, the build context and the command selection from the same
         * RegisterCommandsEvent.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                Commands.CommandSelection selection);
    }
}
