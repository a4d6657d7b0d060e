// Stand-in for Minecraft's EntityDataSerializer (host, not rebuilt): names the value type of a synced entity field.
package net.minecraft.network.syncher;

/**
 * Has no codec or copy here, unlike Minecraft's serializer interface.
 */
public final class EntityDataSerializer<T> {
    EntityDataSerializer() {
    }
}
