/*
 * Holds the client chunk-unload event, which ClientPlatform fires only when the unloading level is
 * a ClientLevel and the chunk is a LevelChunk.
 */
package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
	public static final Event<Unload> CHUNK_UNLOAD = new Event<>();

	private ClientChunkEvents() {}

	@FunctionalInterface
	public interface Unload { void onChunkUnload(ClientLevel world, LevelChunk chunk); }
}
