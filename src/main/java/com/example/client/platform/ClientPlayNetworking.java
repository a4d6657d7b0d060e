package com.example.client.platform;

import com.example.platform.NeoPlatform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * {@code ClientPlayNetworking} equivalent: client-bound payloads reach the handler registered here
 * through {@link NeoPlatform}'s client dispatcher ({@link #dispatch}); server-bound ones go out on
 * the client's play connection.
 */
public final class ClientPlayNetworking {

	/** Keyed by payload id; read by {@link #dispatch}. */
	static final Map<ResourceLocation, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {}

	/** A later registration for the same type replaces the earlier one. */
	public static <T extends CustomPacketPayload> void registerGlobalReceiver(
			CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		// HANDLERS is a concurrent map, so dispatch can read it on the network thread while
		// registration runs on another thread.
		HANDLERS.put(type.id(), handler);
	}

	/** Sends a server-bound payload on the play connection; dropped when there is none (no world joined). */
	public static void send(CustomPacketPayload payload) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection != null) {
			connection.send(payload);
		}
	}

	/** True when connected and the server knows the payload's channel (the registrar is optional). */
	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		return connection != null && connection.hasChannel(type);
	}

	/**
	 * The client dispatcher NeoPlatform calls for every client-bound payload: runs the handler
	 * registered for the payload's id, on the calling (network) thread; handlers hop to the client
	 * thread with {@code ctx.client().execute}. Payloads without a handler are ignored.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void dispatch(NeoPlatform.ClientDispatch dispatch) {
		// The raw type is used because each id has its own T. The payload reaches the handler
		// unchecked, so a handler must accept the payload type of its id, or receive throws
		// ClassCastException.
		PlayPayloadHandler handler = HANDLERS.get(dispatch.payload().type().id());
		if (handler != null) {
			// The client is captured once, and the Context only returns it. Game state must still
			// be touched through client.execute, because this call runs on the network thread.
			Minecraft client = Minecraft.getInstance();
			handler.receive(dispatch.payload(), () -> client);
		}
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/** Where a client-bound payload arrived. */
	@FunctionalInterface
	public interface Context {
		Minecraft client();
	}
}
