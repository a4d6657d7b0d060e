package com.example.client.compat;

/**
 * A key press in the newer event form: the GLFW key code, the platform scancode and the modifier
 * mask. {@link CompatScreen} builds it from the 1.21.1 {@code keyPressed(int, int, int)} call.
 */
public record KeyEvent(int key, int scancode, int modifiers) {

}
