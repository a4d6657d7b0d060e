// Stand-in for Brigadier's CommandSyntaxException (host, not rebuilt): a command or SNBT input that could not be read.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a bare message, unlike Brigadier's, which takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
