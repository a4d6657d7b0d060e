/*
 * Routes owner panel payloads from the server to an OwnerScreen on the client thread.
 */
package com.example.client;

import com.example.client.platform.ClientPlayNetworking;
import com.example.network.OwnerNetworking;

/**
 * Registers client payload receivers for the machine-owner experience.
 */
public final class OwnerClient {
    private OwnerClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(OwnerNetworking.PanelPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> {
                    // A payload for the open panel's position refreshes it, or closes it when open
                    // is false. Otherwise an open payload starts a new screen, and a closing one
                    // is ignored.
                    if (ctx.client().screen instanceof OwnerScreen s
                            && s.pos().equals(payload.pos())) {
                        if (payload.open()) s.update(payload);
                        else s.onClose();
                    } else if (payload.open()) {
                        ctx.client().setScreen(new OwnerScreen(payload));
                    }
                }));

    }
}
