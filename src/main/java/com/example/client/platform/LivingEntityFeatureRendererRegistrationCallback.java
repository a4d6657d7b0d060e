/*
 * ClientPlatform fires EVENT once for each living-entity renderer during AddLayers, passing a
 * helper tied to that renderer. Player renderers fire once per skin model, each with
 * EntityType.PLAYER.
 */
package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class LivingEntityFeatureRendererRegistrationCallback {
	public static final Event<Callback> EVENT = new Event<>();

	private LivingEntityFeatureRendererRegistrationCallback() {}

	/**
	 * Each call adds the layer to the renderer for which the callback is currently being fired.
	 */
	public interface RegistrationHelper { <T extends LivingEntity> void register(RenderLayer<T, ? extends EntityModel<T>> layer); }

	@FunctionalInterface
	public interface Callback {
		void registerRenderers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?> entityRenderer, RegistrationHelper registrationHelper, EntityRendererProvider.Context context);
	}
}
