package com.example.client;

import com.example.client.platform.ClientPlayNetworking;
import com.example.network.RaceNetworking;

import net.minecraft.client.gui.screens.Screen;

/**
 * Client-side handler for the pig-rush race: routes the server's three race messages to whichever
 * screen is open.
 */
public final class ClientRace {
    private ClientRace() {}

    public static void register() {
        // Network callbacks run off the client thread, so each handler hops onto it with execute()
        // before reading or changing the open screen.
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.OpenPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            Screen current = context.client().screen;
            // Only refresh a race screen that is still busy; otherwise open a fresh one.
            if (current instanceof PigRushScreen s && s.busy()) {
                s.onOpen(payload);
            } else {
                context.client().setScreen(new PigRushScreen(payload));
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.StartedPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            Screen current = context.client().screen;
            // onStarted reports whether the screen took the start; with no race screen open this
            // is false.
            boolean handled = current instanceof PigRushScreen s && s.onStarted(payload);
            // A successful start that no open race screen accepted is aborted right away.
            if (!handled && payload.ok()) {
                // The abort carries the payload's own pos and token so the server can match it to
                // the race it just started.
                ClientPlayNetworking.send(new RaceNetworking.AbortPayload(payload.pos(), payload.token()));
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.ResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            Screen current = context.client().screen;
            // A result that arrives with no race screen open is dropped.
            if (current instanceof PigRushScreen s) s.onResult(payload);
        }));
    }
}
