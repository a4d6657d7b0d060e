package com.example.client.platform;

/**
 * Client entrypoint, run once by {@link ClientPlatform} when client
 * initialization happens.
 */
public interface ClientModInitializer {
	/**
	 * Called at most once, and only after the common platform reports it has initialized.
	 */
	void onInitializeClient();
}
