package com.example.client.compat;

/**
 * A mouse click in the newer event form: the GUI-space position and the button with its
 * modifiers. {@link CompatScreen} builds it from the 1.21.1 {@code mouseClicked(double, double, int)}
 * call.
 */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    /**
     * Saves callers going through buttonInfo for the button number.
     */
    public int button() {
        return buttonInfo.button();
    }
}
