/*
 * Multiplies the volume the sound engine computes by an arcade factor whenever the sound carries
 * an arcade kind and position; every other sound keeps the engine's own value.
 */
package com.example.client.mixin;

import com.example.client.ArcadeSoundSettings;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales an arcade machine's sound ({@link ArcadeSoundSettings.Tagged}) by the tuner's level and the arcade sliders. */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
	/**
	 * Injected at RETURN with cancellable set, so it reads the finished volume and replaces it,
	 * for example a factor of 0.5 turning 0.8 into 0.4.
	 */
	@Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("RETURN"),
			cancellable = true)
	private void minigamesarcade$arcadeVolume(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
		if (sound instanceof ArcadeSoundSettings.Tagged tagged) {
			cir.setReturnValue(cir.getReturnValue() * ArcadeSoundSettings.volume(tagged.arcadeKind(), tagged.arcadePos()));
		}
	}
}
