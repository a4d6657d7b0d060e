/*
 * ClientPlatform keeps three pieces of static state: the entrypoint, a run-once flag and the level
 * seen on the previous tick. The mod-bus listeners registered by init each call ensureInit before
 * they drain a pending registry, so anything the entrypoint queues on that same event is still
 * registered. The game-bus listeners turn ticks, login and logout, chunk unloads, HUD drawing and
 * screen events into calls on this mod's Event holders. init must run before any of these events
 * fire.
 */
package com.example.client.platform;

import com.example.platform.NeoPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Wires NeoForge's mod-bus and game-bus client events to this mod's own
 * client event holders, and runs the client entrypoint lazily on the first
 * suitable mod-bus event.
 */
public final class ClientPlatform {
	private ClientPlatform() {}

	/**
	 * Set by init and called from ensureInit; it is null until init runs.
	 */
	private static com.example.client.platform.ClientModInitializer client;
	/**
	 * Stays false until NeoPlatform reports itself initialized, so earlier events skip the
	 * entrypoint and later ones try again; once true, the entrypoint never runs a second time.
	 */
	private static boolean initialized;
	/**
	 * Level seen at the end of the previous tick, compared by reference to detect a world change.
	 */
	private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

	public static void init(IEventBus modBus, com.example.client.platform.ClientModInitializer initializer) {
		client = initializer;
		NeoPlatform.setClientDispatcher(ClientPlayNetworking::dispatch);

		// ensureInit comes first, so colors the entrypoint registers during this first event are
		// in the pending list when it is read.
		modBus.addListener(RegisterColorHandlersEvent.Block.class, e -> { ensureInit(); ColorProviderRegistry.BLOCK.pending.forEach(p -> e.register(p.color(), p.targets())); });
		modBus.addListener(RegisterColorHandlersEvent.Item.class, e -> { ensureInit(); ColorProviderRegistry.ITEM.pending.forEach(p -> e.register(p.color(), p.targets())); });
		modBus.addListener(RegisterKeyMappingsEvent.class, e -> { ensureInit(); KeyBindingHelper.PENDING.forEach(e::register); });
		// The body only makes sure the entrypoint has run by the time renderers are registered.
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> { ensureInit(); });
		modBus.addListener(EntityRenderersEvent.AddLayers.class, ClientPlatform::addLayers);
		// Client setup gives the entrypoint another chance to run if the earlier events came
		// before NeoPlatform was ready.
		modBus.addListener(FMLClientSetupEvent.class, e -> { ensureInit(); });

		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(ClientTickEvent.Pre.class, e -> ClientTickEvents.START_CLIENT_TICK.listeners().forEach(l -> l.onStartTick(Minecraft.getInstance())));
		bus.addListener(ClientTickEvent.Post.class, e -> {
			Minecraft mc = Minecraft.getInstance();
			// For example, leaving a world sets lastLevel to null without firing anything; joining
			// the next world then fires once on the following tick. The change event fires before
			// END_CLIENT_TICK, so tick listeners already see the new world announced.
			if (mc.level != lastLevel) {
				lastLevel = mc.level;
				if (mc.level != null) {
					ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.listeners().forEach(l -> l.afterWorldChange(mc, mc.level));
				}
			}
			ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));
		});

		bus.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
			Minecraft mc = Minecraft.getInstance();
			// null is passed as the second argument of onPlayReady.
			ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(mc.getConnection(), null, mc));
		});
		bus.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
			Minecraft mc = Minecraft.getInstance();
			ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(mc.getConnection(), mc));
		});
		// Chunk unloads are also posted for non-client levels; the instanceof checks let only
		// client levels through.
		bus.addListener(net.neoforged.neoforge.event.level.ChunkEvent.Unload.class, e -> {
			if (e.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel level && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk) {
				ClientChunkEvents.CHUNK_UNLOAD.listeners().forEach(l -> l.onChunkUnload(level, chunk));
			}
		});
		bus.addListener(RenderGuiEvent.Post.class, e -> HudRenderCallback.EVENT.listeners().forEach(l -> l.onHudRender(e.getGuiGraphics(), e.getPartialTick())));
		// Dropping the screen's per-screen event before each init clears listeners left from an
		// earlier init of the same screen. AFTER_INIT listeners can then attach new ones, so they
		// do not pile up.
		bus.addListener(ScreenEvent.Init.Pre.class, e -> ScreenEvents.AFTER_RENDER.remove(e.getScreen()));
		bus.addListener(ScreenEvent.Init.Post.class, e -> {
			Minecraft mc = Minecraft.getInstance();
			ScreenEvents.AFTER_INIT.listeners().forEach(l -> l.afterInit(mc, e.getScreen(), e.getScreen().width, e.getScreen().height));
		});
		bus.addListener(ScreenEvent.Render.Post.class, e -> {
			// This is null when nothing has asked afterRender for this screen since its last init.
			var events = ScreenEvents.AFTER_RENDER.get(e.getScreen());
			if (events != null) {
				events.listeners().forEach(l -> l.afterRender(e.getScreen(), e.getGuiGraphics(), e.getMouseX(), e.getMouseY(), e.getPartialTick()));
			}
		});
	}

	private static void ensureInit() {
		if (!initialized && NeoPlatform.initialized()) {
			initialized = true;
			client.onInitializeClient();
		}
	}

	/**
	 * Player renderers are reached through the skin list and typed as EntityType.PLAYER, while
	 * other renderers come from the entity-type list. Renderers that are not LivingEntityRenderer
	 * are skipped in both loops.
	 */
	private static void addLayers(EntityRenderersEvent.AddLayers event) {
		ensureInit();
		for (PlayerSkin.Model skin : event.getSkins()) {
			if ((Object) event.getSkin(skin) instanceof LivingEntityRenderer renderer) layersFor(EntityType.PLAYER, renderer, event);
		}
		for (EntityType<?> type : event.getEntityTypes()) {
			if ((Object) event.getRenderer(type) instanceof LivingEntityRenderer renderer) {
				layersFor((EntityType<? extends net.minecraft.world.entity.LivingEntity>) type, renderer, event);
			}
		}
	}

	/**
	 * The anonymous helper adds each layer a callback hands it straight onto this renderer.
	 */
	private static void layersFor(EntityType<? extends net.minecraft.world.entity.LivingEntity> type, LivingEntityRenderer renderer, EntityRenderersEvent.AddLayers event) {
		var helper = new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
			@Override public <T extends net.minecraft.world.entity.LivingEntity> void register(net.minecraft.client.renderer.entity.layers.RenderLayer<T, ? extends net.minecraft.client.model.EntityModel<T>> layer) {
				renderer.addLayer(layer);
			}
		};
		LivingEntityFeatureRendererRegistrationCallback.EVENT.listeners().forEach(l -> l.registerRenderers(type, renderer, helper, event.getContext()));

		// The armor layer is added only if some ArmorRenderer was registered by this point and the
		// model is humanoid; registrations made after AddLayers get no layer.
		if (!com.example.client.platform.ArmorRenderer.RENDERERS.isEmpty() && renderer.getModel() instanceof net.minecraft.client.model.HumanoidModel<?>) {
			renderer.addLayer(new ArmorLayer<>(renderer));
		}
	}

	/**
	 * A single generic layer, under any renderer with a humanoid model —
	 * dispatches by the item in each armor slot, so there is one registration
	 * shared by every renderer rather than a separate layer wired to each one.
	 */
	private static final class ArmorLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.HumanoidModel<T>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> {
		ArmorLayer(net.minecraft.client.renderer.entity.LivingEntityRenderer<T, M> renderer) { super(renderer); }

		/**
		 * Only the four armor slots are covered, and they render in this order from head to feet;
		 * hand slots are never looked up.
		 */
		private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

		@Override
		public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
			for (EquipmentSlot slot : SLOTS) {
				ItemStack stack = entity.getItemBySlot(slot);
				var r = com.example.client.platform.ArmorRenderer.get(stack);
				// The parent model is cast through Object to the LivingEntity-typed HumanoidModel
				// that ArmorRenderer.render takes.
				if (r != null) r.render(poseStack, buffers, stack, entity, slot, light, (net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity>) (Object) getParentModel());
			}
		}
	}
}
