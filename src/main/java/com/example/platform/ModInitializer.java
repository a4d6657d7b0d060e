package com.example.platform;

/**
 * Common mod entry point.
 */
public interface ModInitializer {
    /**
     * Runs the common initialisation. On NeoForge it is invoked once, when the
     * last registry in registration order fires its {@code RegisterEvent}.
     */
    void onInitialize();
}
