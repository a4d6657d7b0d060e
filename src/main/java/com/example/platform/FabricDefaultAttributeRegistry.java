/*
 * Queues default attribute builders for living entity types, and NeoPlatform hands each one to
 * NeoForge when EntityAttributeCreationEvent fires. Registration must happen before that event, or
 * the builder is never used.
 */
package com.example.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/**
 * {@code FabricDefaultAttributeRegistry} equivalent: registered attributes are
 * handed to NeoForge in {@code EntityAttributeCreationEvent}.
 */
public final class FabricDefaultAttributeRegistry {

    /**
     * A concurrent map, because register may run on a different thread from the event. A builder
     * is only built inside the event listener.
     */
    static final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> PENDING =
            new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type,
                                AttributeSupplier.Builder builder) {
        // A second register for the same type replaces the earlier builder, so only the last one
        // is used.
        PENDING.put(type, builder);
    }
}
