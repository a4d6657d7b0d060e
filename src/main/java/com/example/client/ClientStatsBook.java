/*
 * Opens the stats book screen whenever book data arrives, on the client thread; if the book is
 * already open, its withData result replaces it instead of a new screen.
 */
package com.example.client;

import com.example.client.platform.ClientPlayNetworking;
import com.example.network.StatsBookNetworking;

import net.minecraft.client.gui.screens.Screen;

public final class ClientStatsBook {
    private ClientStatsBook() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(StatsBookNetworking.BookPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen current = context.client().screen;
                    if (current instanceof StatsBookScreen s) {
                        context.client().setScreen(s.withData(payload));
                    } else {
                        context.client().setScreen(new StatsBookScreen(payload));
                    }
                }));
    }
}
