/*
 * Registers the mod's four entity types in the built-in entity-type registry under the
 * "minigamesarcade" namespace. Registration happens in the static field initializers, so it takes
 * place the first time this class loads. Each key's location string is also the name passed to
 * build(). The two ball types are small, not saved and not summonable; the seat and bumper car are
 * set up differently.
 */
package com.example.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    public static final ResourceKey<EntityType<?>> SKEE_BALL_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "skee_ball"));

    private ModEntities() {}

    /**
     * A 0.25-block box. Clients track it within 4 chunks and receive position updates only every
     * 20 ticks, since they compute the ball path themselves from synced data.
     */
    public static final EntityType<SkeeBallEntity> SKEE_BALL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SKEE_BALL_KEY,
            EntityType.Builder.of(SkeeBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .noSave()
                    .noSummon()
                    .build(SKEE_BALL_KEY.location().toString())
    );

    public static final ResourceKey<EntityType<?>> HOOP_BALL_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hoop_ball"));

    /**
     * The same setup as the skee ball, except clients track it within 6 chunks.
     */
    public static final EntityType<com.example.entity.HoopBallEntity> HOOP_BALL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            HOOP_BALL_KEY,
            EntityType.Builder.of(com.example.entity.HoopBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(6)
                    .updateInterval(20)
                    .noSave()
                    .noSummon()
                    .build(HOOP_BALL_KEY.location().toString())
    );

    public static final ResourceKey<EntityType<?>> SEAT_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "seat"));

    /**
     * Unlike the balls, the seat type lacks noSave, but SeatEntity itself returns false from
     * shouldBeSaved. It has the longest update interval, 100 ticks.
     */
    public static final EntityType<SeatEntity> SEAT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SEAT_KEY,
            EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(8)
                    .updateInterval(100)
                    .noSummon()
                    .build(SEAT_KEY.location().toString())
    );

    public static final ResourceKey<EntityType<?>> BUMPER_CAR_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "bumper_car"));

    /**
     * The largest box, 1.25 wide by 0.75 tall, with the widest tracking range. It keeps the
     * default update interval and, with neither noSave nor noSummon, can be saved and summoned.
     */
    public static final EntityType<BumperCarEntity> BUMPER_CAR = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            BUMPER_CAR_KEY,
            EntityType.Builder.of(BumperCarEntity::new, MobCategory.MISC)
                    .sized(1.25f, 0.75f)
                    .clientTrackingRange(10)
                    .build(BUMPER_CAR_KEY.location().toString())
    );

    /**
     * Repeat calls add nothing, because the static initializers run only once per class load.
     */
    public static void register() {
        // Classloading the initializers above is the registration.
    }
}
