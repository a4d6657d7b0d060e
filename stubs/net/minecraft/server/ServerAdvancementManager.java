// Stand-in for Minecraft's ServerAdvancementManager (host, not rebuilt): advancements read from data/<ns>/advancement/*.json (criteria and requirements only).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    private static final String FOLDER = "advancement";
    private Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public void load(ResourceManager manager) {
        Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();
        manager.listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            loaded.put(id, new AdvancementHolder(id, read(resource)));
        });
        advancements = loaded;
    }

    /**
     * Only criterion names and requirement groups are read; triggers, conditions, parent, display
     * and rewards are skipped, unlike Minecraft, which decodes the whole advancement.
     */
    private static Advancement read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<String> criteria = new ArrayList<>(json.has("criteria")
                    ? json.getAsJsonObject("criteria").keySet() : List.of());
            List<List<String>> requirements = new ArrayList<>();
            if (json.has("requirements")) {
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                    requirements.add(names);
                }
            } else {
                for (String c : criteria) requirements.add(List.of(c));
            }
            return new Advancement(criteria, requirements);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
