/*
 * Forwards each Garden Defense message to an open GardenDefenseScreen on the client thread. An
 * open message for the machine already shown updates that screen in place, while any other open
 * message replaces the current screen with a new one. Started, result and progress messages are
 * dropped when no such screen is open.
 */
package com.example.client;

import com.example.client.platform.ClientPlayNetworking;
import com.example.network.GardenNetworking;

/** Client side of Garden Defense: routes the server's open/started/result/progress payloads to the
 *  screen the player has open. */
public final class ClientGarden {
    private ClientGarden() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Same machine already open: the layout refreshes in place.
                    if (context.client().screen instanceof GardenDefenseScreen s
                            && s.pos().equals(payload.pos())) {
                        // Updating in place keeps the existing screen object rather than building
                        // a new one.
                        s.onOpen(payload);
                    } else {
                        context.client().setScreen(new GardenDefenseScreen(payload));
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.StartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // These handlers do not check the machine position, so an open garden screen
                    // receives them whichever machine they name.
                    if (context.client().screen instanceof GardenDefenseScreen s) s.onStarted(payload);
                }));

        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().screen instanceof GardenDefenseScreen s) s.onResult(payload);
                }));

        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ProgressPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().screen instanceof GardenDefenseScreen s) s.onProgress(payload);
                }));
    }
}
