// Stand-in for Minecraft's EntityDataAccessor (host, not rebuilt): the id and serializer of one synced entity field.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
