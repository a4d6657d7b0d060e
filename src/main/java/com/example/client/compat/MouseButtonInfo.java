package com.example.client.compat;

/**
 * A mouse button together with the modifier mask held at the event.
 */
public record MouseButtonInfo(int button, int modifiers) {

}
