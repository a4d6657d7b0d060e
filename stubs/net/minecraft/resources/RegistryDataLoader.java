// Stand-in for Minecraft's RegistryDataLoader (host, not rebuilt): fills the village structures and template pools (vanilla's built-in village data, then the datapacks' worldgen/template_pool files with single pool elements) and the datapacks' jukebox songs.
package net.minecraft.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class RegistryDataLoader {
    /** Vanilla's village kinds: each has a village structure (tagged #village) and a houses pool. */
    private static final String[] VILLAGES = {"plains", "desert", "savanna", "snowy", "taiga"};

    private RegistryDataLoader() {
    }

    /** Loads once per registry access; entries already there are kept. */
    public static void load(ResourceManager manager, RegistryAccess access) {
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        Registry<StructureTemplatePool> pools = access.registryOrThrow(Registries.TEMPLATE_POOL);
        for (String village : VILLAGES) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace("village_" + village);
            if (!structures.containsKey(id)) {
                // Each village structure is an empty Structure with no pieces or settings;
                // Minecraft decodes vanilla villages as full jigsaw structures.
                structures.bindTag(StructureTags.VILLAGE, Registry.register(structures, id, new Structure() {
                }));
            }
            // Vanilla's houses pool, cut down to one house.
            register(pools, ResourceLocation.withDefaultNamespace("village/" + village + "/houses"),
                    new StructureTemplatePool(List.of(Pair.of(StructurePoolElement.single(
                            "minecraft:village/" + village + "/houses/" + village + "_small_house_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 2))));
        }
        FileToIdConverter files = FileToIdConverter.json("worldgen/template_pool");
        files.listMatchingResourceStacks(manager).forEach((file, stack) ->
                register(pools, files.fileToId(file), pool(json(stack.get(stack.size() - 1)))));
        Registry<JukeboxSong> songs = access.registryOrThrow(Registries.JUKEBOX_SONG);
        FileToIdConverter songFiles = FileToIdConverter.json("jukebox_song");
        songFiles.listMatchingResourceStacks(manager).forEach((file, stack) -> {
            JsonObject json = json(stack.get(stack.size() - 1));
            ResourceLocation id = songFiles.fileToId(file);
            // A song whose sound event is not registered (no mod registered it) is left out.
            BuiltInRegistries.SOUND_EVENT.getHolder(ResourceLocation.parse(json.get("sound_event").getAsString()))
                    .filter(sound -> !songs.containsKey(id)).ifPresent(sound -> Registry.register(songs, id, new JukeboxSong(sound,
                            Component.translatable(json.getAsJsonObject("description").get("translate").getAsString()),
                            json.get("length_in_seconds").getAsFloat(), json.get("comparator_output").getAsInt())));
        });
    }

    private static JsonObject json(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void register(Registry<StructureTemplatePool> pools, ResourceLocation id, StructureTemplatePool pool) {
        if (!pools.containsKey(id)) Registry.register(pools, id, pool);
    }

    /** A pool's weighted single pool elements (location and projection; processors are not run here). */
    private static StructureTemplatePool pool(JsonObject json) {
        List<Pair<StructurePoolElement, Integer>> elements = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject element = entry.getAsJsonObject("element");
            StructureTemplatePool.Projection projection = "terrain_matching".equals(element.get("projection").getAsString())
                    ? StructureTemplatePool.Projection.TERRAIN_MATCHING : StructureTemplatePool.Projection.RIGID;
            elements.add(Pair.of(StructurePoolElement.single(element.get("location").getAsString()).apply(projection),
                    entry.get("weight").getAsInt()));
        }
        return new StructureTemplatePool(elements);
    }
}
