// Stand-in for Minecraft's BuiltInRegistries (host, not rebuilt): the built-in registries, writable until freeze(); vanilla entries load on first read.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    /** Every built-in registry, in declaration order (NeoForge's registration order). */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    /**
     * Only the registries declared here exist in this stub; the game's BuiltInRegistries declares
     * many more.
     */
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    /**
     * This fluid registry has no default id, while the game's fluid registry defaults to "empty".
     */
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.item.Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.resources.ResourceLocation> CUSTOM_STAT = create(Registries.CUSTOM_STAT);
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = create(Registries.STAT_TYPE);
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, "none");
    public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType<?>> STRUCTURE_PROCESSOR = create(Registries.STRUCTURE_PROCESSOR);
    public static final Registry<net.minecraft.world.item.ArmorMaterial> ARMOR_MATERIAL = create(Registries.ARMOR_MATERIAL);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);

    private static volatile boolean bootstrapped;
    private static boolean frozen;

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        return create(key, null);
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }

    /**
     * Loads the vanilla classes that fill the registries, once. Any registry read calls it, except a read made
     * from inside a static initialiser (that one waits, so a half-initialised class is never read back).
     */
    public static void bootstrap() {
        // The game fills its built-in registries during its own startup bootstrap; it does not
        // check the call stack or put off a read made inside a static initialiser, as this stub
        // does.
        if (!bootstrapped && !StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("<clinit>")))) {
            load();
        }
    }

    private static synchronized void load() {
        if (bootstrapped) return;
        bootstrapped = true;
        // The vanilla classes whose static initialisers register the vanilla entries the mod names, in dependency order.
        String[] vanilla = {
                "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.core.component.DataComponents",
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.level.block.entity.BlockEntityType",
                "net.minecraft.world.entity.ai.village.poi.PoiTypes",
                "net.minecraft.world.entity.npc.VillagerProfession",
                "net.minecraft.world.item.ArmorMaterials",
                "net.minecraft.world.item.CreativeModeTabs",
                "net.minecraft.stats.Stats",
                "net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType",
        };
        ClassLoader loader = BuiltInRegistries.class.getClassLoader();
        for (String name : vanilla) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // not part of this stand-in
            }
        }
    }

    /** Ends registration: called by the host after every RegisterEvent has been posted. */
    public static synchronized void freeze() {
        load();
        if (frozen) return;
        frozen = true;
        REGISTRY.forEach(Registry::freeze);
        REGISTRY.freeze();
    }
}
