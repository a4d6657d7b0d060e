// Stand-in for Brigadier's CommandDispatcher (host, not rebuilt): the dispatcher handed to command registration; holds no commands.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
