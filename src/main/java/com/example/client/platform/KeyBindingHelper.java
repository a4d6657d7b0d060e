package com.example.client.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/**
 * {@code ClientPlatform.init}'s {@code RegisterKeyMappingsEvent} listener
 * registers every key mapping added to this registry.
 */
public final class KeyBindingHelper {
	/**
	 * Read once by the RegisterKeyMappingsEvent listener; keys added after that event are never
	 * registered.
	 */
	static final List<KeyMapping> PENDING = new CopyOnWriteArrayList<>();

	private KeyBindingHelper() {}

	/**
	 * Returns its argument so callers can keep the mapping in a field.
	 */
	public static KeyMapping registerKeyBinding(KeyMapping key) {
		PENDING.add(key);
		return key;
	}
}
