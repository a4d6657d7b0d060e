// Stand-in for Minecraft's ParticleOptions (host, not rebuilt): a particle to spawn (its type plus any settings).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
