// Stand-in for Minecraft's DataComponents (host, not rebuilt): the vanilla item components the mod and the host name, under their vanilla ids.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapItemColor;
import net.minecraft.world.level.saveddata.maps.MapId;

import java.util.function.UnaryOperator;

/**
 * Registers each type in BuiltInRegistries.DATA_COMPONENT_TYPE while the class initialises, so
 * that registry must not yet be frozen.
 */
public final class DataComponents {
    /** Components saved as their plain text (no language file; styles are not saved). */
    private static final Codec<Component> TEXT = Codec.STRING.xmap(Component::literal, Component::getString);
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CUSTOM_DATA_CODEC));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            b -> b.persistent(TEXT).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            b -> b.persistent(TEXT).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    /**
     * Lore, like every type here with only persistent set, has no stream codec, whereas
     * Minecraft's lore type is also network-synchronized.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore",
            b -> b.persistent(TEXT.listOf().xmap(ItemLore::new, ItemLore::lines)));
    /**
     * Reads only the object form; Minecraft's dyed-colour codec also accepts a bare int.
     */
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            b -> b.persistent(RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.fieldOf("rgb").forGetter(DyedItemColor::rgb),
                    Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(DyedItemColor::showInTooltip)
            ).apply(i, DyedItemColor::new))));
    public static final DataComponentType<MapItemColor> MAP_COLOR = register("map_color",
            b -> b.persistent(Codec.INT.xmap(MapItemColor::new, MapItemColor::rgb)));
    public static final DataComponentType<MapId> MAP_ID = register("map_id",
            b -> b.persistent(Codec.INT.xmap(MapId::new, MapId::id)));
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", b -> b.persistent(CUSTOM_DATA_CODEC));
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state",
            b -> b.persistent(Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties)));

    /** Stand-in shape: the song key itself (Minecraft wraps it in JukeboxPlayable); set by Item.Properties.jukeboxPlayable. */
    public static final DataComponentType<ResourceKey<JukeboxSong>> JUKEBOX_PLAYABLE = register("jukebox_playable",
            b -> b.persistent(ResourceKey.codec(Registries.JUKEBOX_SONG)));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id),
                builder.apply(DataComponentType.builder()).build());
    }
}
