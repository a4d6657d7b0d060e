package com.example.command;

import com.example.platform.CommandRegistrationCallback;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The mod's commands. The first commit names only {@link #register()} and no command, so the
 * listener it hooks adds none.
 */
public final class ArcadeCommands {
    private ArcadeCommands() {}

    public static void register() {
        // Hooked on the registration event rather than registering directly, so registerAll gets
        // each event's own dispatcher and build context.
        CommandRegistrationCallback.EVENT.register(ArcadeCommands::registerAll);
    }

    /** Runs on every RegisterCommandsEvent; the first commit defines no command to add here. */
    private static void registerAll(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
            Commands.CommandSelection selection) {
    }
}
