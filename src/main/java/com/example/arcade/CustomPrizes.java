/*
 * Keeps the arcade's extra prizes from two sources, datapack JSON and admin-added stacks, and
 * turns them into shelf rows on server and client. A reload runs the Loader in two phases: prepare
 * reads every JSON layer of every matching file in sorted file order, then parse merges the layers
 * into entries and applyNow stores them in the static datapack fields. Admin entries and the sold
 * counts for any prize id live in SaveData on the overworld. The server shelf is built lazily from
 * both sources with stock reduced by sold counts, and every change nulls the cache so the next
 * read rebuilds it. The client keeps its own copy of these fields, replaced wholesale by applySync
 * and also built lazily.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.example.compat.StreamCodecCompat;
import com.example.platform.ResourceManagerHelper;
import com.example.platform.SimpleResourceReloadListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Extra prizes beyond the built-in shelf. Two sources, one shape:
 *
 * <ul>
 *   <li><b>Datapacks</b> - {@code data/<ns>/arcade_prizes/**}{@code .json}. Each resource of a file is one
 *       <em>layer</em>: {@code replace}, {@code replace_builtin} and a {@code prizes} array (or a single bare
 *       prize), merged in pack order.</li>
 *   <li><b>In game</b> - admin prizes added from a copy of a stack. Saved in the overworld's data.</li>
 * </ul>
 *
 * <p>The server's shelf is rebuilt only when something changes. The client holds a mirror, set through
 * {@link #applySync}.</p>
 */
public final class CustomPrizes {

    /**
     * Used both as the resource folder scanned for prize files and as the path of the reload
     * listener's id.
     */
    public static final String DIR = "arcade_prizes";
    /** Cap on datapack prizes; anything past it is dropped with a warning. */
    public static final int MAX_ENTRIES = 512;
    /**
     * Upper bound used by clampPrice, so every stored price lies in 0..MAX_PRICE.
     */
    public static final int MAX_PRICE = 1_000_000;
    public static final String DEFAULT_CATEGORY = "custom";

    // ---------------------------------------------------------------- entries

    /** One custom prize, as synced to clients and turned into a shelf row. */
    public record Entry(String id, ItemStack stack, int price, String category, int weight, int stock,
                        boolean admin) {

        /**
         * Field order here must match the record's component order, because Entry::new receives
         * the decoded values positionally; id is capped at 128 UTF-8 characters and category at 32
         * on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodecCompat.composite(
                ByteBufCodecs.stringUtf8(128), Entry::id,
                ItemStack.STREAM_CODEC, Entry::stack,
                ByteBufCodecs.VAR_INT, Entry::price,
                ByteBufCodecs.stringUtf8(32), Entry::category,
                ByteBufCodecs.VAR_INT, Entry::weight,
                ByteBufCodecs.VAR_INT, Entry::stock,
                ByteBufCodecs.BOOL, Entry::admin,
                Entry::new);

        /** What persists for admin entries; anything decoded with it is an admin entry. */
        static final Codec<Entry> SAVE_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack),
                Codec.INT.fieldOf("price").forGetter(Entry::price),
                Codec.STRING.optionalFieldOf("category", DEFAULT_CATEGORY).forGetter(Entry::category),
                Codec.INT.optionalFieldOf("weight", 0).forGetter(Entry::weight),
                Codec.INT.optionalFieldOf("stock", -1).forGetter(Entry::stock)
        ).apply(i, (id, stack, price, category, weight, stock) ->
                new Entry(id, stack, price, category, weight, stock, true)));

        /**
         * Copies every other field unchanged; used to put the remaining count in place of the
         * configured stock.
         */
        Entry withStock(int left) {
            return new Entry(id, stack, price, category, weight, left, admin);
        }
    }

    // ---------------------------------------------------------------- server state

    private static List<Entry> datapack = List.of();
    /**
     * Set from the last reload; true if any layer of any file asked to hide the built-ins.
     */
    private static boolean replaceBuiltin;

    /** Built-ins (unless hidden) plus every custom prize, with stock already netted out. Null while stale. */
    @Nullable
    private static List<ArcadeEconomy.Prize> serverShelf;

    // ---------------------------------------------------------------- client state

    private static List<Entry> clientEntries = List.of();
    /**
     * Client copies of the server's replace flag and of whether this player may see admin
     * controls, both set only through applySync.
     */
    private static boolean clientReplace;
    private static boolean clientAdmin;

    /**
     * Null means the next clientShelf() call rebuilds it from clientEntries.
     */
    @Nullable
    private static List<ArcadeEconomy.Prize> clientShelf;

    /**
     * Only static members; never instantiated.
     */
    private CustomPrizes() {}

    /**
     * Loader::new is the factory, so each reload gets a Loader holding that reload's registry
     * lookup.
     */
    public static void register() {
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", DIR), Loader::new);
    }

    // ---------------------------------------------------------------- server accessors

    /** Everything on the server's shelf right now, custom prizes in weight order. */
    public static List<ArcadeEconomy.Prize> serverShelf(MinecraftServer server) {
        // Rebuilt only when stale. Stock -1 means unlimited and passes through; otherwise sold is
        // subtracted and floored at zero, e.g. stock 5 with 7 sold gives 0, with 2 sold gives 3.
        if (serverShelf == null) {
            List<Entry> all = new ArrayList<>(datapack);
            SaveData data = SaveData.get(server);
            // Admin entries follow datapack ones, so with equal weights datapack prizes appear
            // first after the stable sort in build.
            all.addAll(data.entries);
            List<Entry> withStock = new ArrayList<>(all.size());
            for (Entry e : all) {
                withStock.add(e.stock() < 0 ? e :
                        e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
            }
            serverShelf = build(replaceBuiltin, withStock);
        }
        return serverShelf;
    }

    /** Source entries for a player joining now, with the same stock netting as {@link #serverShelf}. */
    public static List<Entry> syncEntries(MinecraftServer server) {
        // Not cached and not sorted: the client sorts when it calls build on its copy.
        List<Entry> out = new ArrayList<>();
        SaveData data = SaveData.get(server);
        for (Entry e : datapack) {
            out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
        }
        for (Entry e : data.entries) {
            out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
        }
        return out;
    }

    /** True when a datapack layer hid the built-in prizes. */
    public static boolean replacesBuiltin() {
        return replaceBuiltin;
    }

    @Nullable
    public static ArcadeEconomy.Prize find(MinecraftServer server, String id) {
        // Linear scan of the whole shelf, built-ins included unless hidden; the first matching id
        // wins.
        for (ArcadeEconomy.Prize p : serverShelf(server)) {
            if (p.id().equals(id)) return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- client accessors

    public static List<ArcadeEconomy.Prize> clientShelf() {
        if (clientShelf == null) {
            clientShelf = build(clientReplace, clientEntries);
        }
        return clientShelf;
    }

    public static List<Entry> clientEntries() {
        return clientEntries;
    }

    public static boolean clientAdmin() {
        return clientAdmin;
    }

    /** Replaces the client mirror with what the server sent. */
    public static void applySync(boolean replace, boolean admin, List<Entry> entries) {
        clientReplace = replace;
        clientAdmin = admin;
        // Stored as an immutable copy, so later changes to the caller's list never reach the
        // mirror; clearing clientShelf forces a rebuild on next read.
        clientEntries = List.copyOf(entries);
        clientShelf = null;
    }

    /**
     * Drops all custom prizes and admin status, leaving only the built-in shelf on the next
     * clientShelf() call.
     */
    public static void resetClient() {
        applySync(false, false, List.of());
    }

    // ---------------------------------------------------------------- shelf building

    private static List<ArcadeEconomy.Prize> build(boolean hideBuiltin, List<Entry> entries) {
        // Starts from the built-in prizes unless hidden, then appends custom ones.
        List<ArcadeEconomy.Prize> list = new ArrayList<>(hideBuiltin ? List.of() : ArcadeEconomy.prizes());
        // Heavier weights first; the stable sort keeps source order among equals.
        List<Entry> sorted = new ArrayList<>(entries);
        // Sorting on the negated weight puts larger weights first, e.g. weights 0, 5, 2 come out
        // as 5, 2, 0.
        sorted.sort(Comparator.comparingInt(e -> -e.weight()));
        for (Entry e : sorted) {
            // Copied once here and again in each supplier call, so whoever receives a prize stack
            // can change it without touching the stored one.
            ItemStack stack = e.stack().copy();
            list.add(new ArcadeEconomy.Prize(e.id(), e.price(),
                    () -> List.of(stack.copy()), e.category(), e.stock(), true));
        }
        // Immutable result; callers share the cached list.
        return List.copyOf(list);
    }

    /**
     * Called after every change to datapack or saved data, so serverShelf and find see it on their
     * next call.
     */
    public static void invalidateServer() {
        serverShelf = null;
    }

    // ---------------------------------------------------------------- admin operations

    /** Adds a saved admin prize from a copy of the given stack, count and components included. */
    public static Entry addAdmin(MinecraftServer server, ItemStack stack, int price, String category,
                                 int stock) {
        SaveData data = SaveData.get(server);
        // Post-increment of the persisted counter: the first admin prize is op:0, and ids are not
        // reused after removal because the counter never goes down.
        String id = "op:" + (data.nextId++);
        // Admin prizes always get weight 0 here; any stock below -1 becomes -1 (unlimited), while
        // 0 is kept as an already sold-out prize.
        Entry e = new Entry(id, stack.copy(), clampPrice(price), cleanCategory(category), 0, Math.max(-1, stock), true);
        data.entries.add(e);
        data.setDirty();
        invalidateServer();
        return e;
    }

    public static boolean removeAdmin(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        // Removes every entry with that id and also drops its sold count, so the id starts from
        // zero sales if it ever appears again.
        boolean removed = data.entries.removeIf(e -> e.id().equals(id));
        if (removed) {
            data.soldCounts.remove(id);
            data.setDirty();
            invalidateServer();
        }
        return removed;
    }

    /** Puts a finite prize back on the shelf by zeroing how many have been sold. */
    public static boolean restock(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        // Returns false when nothing had been sold; works for datapack ids too, since sold counts
        // are keyed only by id.
        boolean changed = data.soldCounts.remove(id) != null;
        if (changed) {
            data.setDirty();
            invalidateServer();
        }
        return changed;
    }

    public static int adminCount(MinecraftServer server) {
        return SaveData.get(server).entries.size();
    }

    /** Counts one sale against the prize's stock. */
    public static void sold(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        // Starts at 1 for a first sale and adds 1 otherwise; it does not check remaining stock
        // itself.
        data.soldCounts.merge(id, 1, Integer::sum);
        data.setDirty();
        invalidateServer();
    }

    public static int clampPrice(int price) {
        // Examples: -5 becomes 0, 2_000_000 becomes 1_000_000, 250 stays 250.
        return Math.max(0, Math.min(MAX_PRICE, price));
    }

    public static String cleanCategory(String category) {
        // Trims and lowercases before stripping, so "  Rare Gems! " becomes "rare gems"; null is
        // treated as empty.
        String c = category == null ? "" : category.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_ -]", "");
        // Cut after cleaning, so the stored category is at most 24 characters, within the 32 the
        // stream codec allows.
        if (c.length() > 24) c = c.substring(0, 24);
        return c.isEmpty() ? DEFAULT_CATEGORY : c;
    }

    // ---------------------------------------------------------------- persistence

    /** Admin prizes plus per-entry sold counts, one save per world (overworld). */
    public static final class SaveData extends CompatSavedData {
        /**
         * Every field is optional, so a save missing a key loads as no entries, no sales, and a
         * counter of 0.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Entry.SAVE_CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(d -> d.entries),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("sold", Map.of()).forGetter(d -> d.soldCounts),
                Codec.INT.optionalFieldOf("next_id", 0).forGetter(d -> d.nextId)
        ).apply(i, SaveData::new));

        /**
         * Names the saved-data file and supplies both the empty constructor for a new world and
         * the codec for an existing one.
         */
        static final SavedDataType<SaveData> TYPE = new SavedDataType<>(
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_custom_prizes"),
                SaveData::new, CODEC, DataFixTypes.SAVED_DATA_SCOREBOARD);

        /**
         * Mutable and final: admin operations change these in place and must call setDirty for the
         * change to be saved.
         */
        final List<Entry> entries = new ArrayList<>();
        final Map<String, Integer> soldCounts = new HashMap<>();
        int nextId;

        public SaveData() {}

        /**
         * Copies into the mutable collections above, since add, remove and merge are later called
         * on them.
         */
        SaveData(List<Entry> entries, Map<String, Integer> sold, int nextId) {
            this.entries.addAll(entries);
            this.soldCounts.putAll(sold);
            this.nextId = nextId;
        }

        static SaveData get(MinecraftServer server) {
            // Always the overworld's storage, so there is one copy per world whichever dimension
            // the caller is in.
            return CompatSavedData.get(server.overworld().getDataStorage(), TYPE);
        }

        int sold(String id) {
            // Prizes never sold count as zero.
            return soldCounts.getOrDefault(id, 0);
        }
    }

    // ---------------------------------------------------------------- datapack loading

    /** Decoded result of all datapack layers. */
    private record Loaded(boolean replaceBuiltin, List<Entry> entries) {}

    /**
     * Two-phase reload listener: file reading happens in load, and replacing the static prize
     * fields happens in apply.
     */
    private static final class Loader implements SimpleResourceReloadListener<Map<ResourceLocation, List<JsonObject>>> {

        /**
         * Matches .json files under DIR in every namespace and maps paths back to ids.
         */
        private static final FileToIdConverter FILES = FileToIdConverter.json(DIR);

        /**
         * Needed because decoding item stacks with components requires registry access.
         */
        private final HolderLookup.Provider registries;

        Loader(HolderLookup.Provider registries) {
            this.registries = registries;
        }

        @Override
        public ResourceLocation getFabricId() {
            return ResourceLocation.fromNamespaceAndPath("minigamesarcade", DIR);
        }

        @Override
        public CompletableFuture<Map<ResourceLocation, List<JsonObject>>> load(ResourceManager manager,
                                                                               ProfilerFiller profiler,
                                                                               Executor executor) {
            return CompletableFuture.supplyAsync(() -> prepare(manager), executor);
        }

        @Override
        public CompletableFuture<Void> apply(Map<ResourceLocation, List<JsonObject>> files,
                                             ResourceManager manager, ProfilerFiller profiler, Executor executor) {
            // Runs on the supplied executor; it is the only place the datapack fields are
            // replaced.
            return CompletableFuture.runAsync(() -> applyNow(files), executor);
        }

        /**
         * Every <em>layer</em> of every file, not a precedence pick, so overlapping datapacks merge
         * instead of the top one silently keeping its prizes and dropping everyone else's.
         */
        private Map<ResourceLocation, List<JsonObject>> prepare(ResourceManager manager) {
            // Insertion order is kept so parse sees files in the sorted order, which decides both
            // generated ids and which files survive the MAX_ENTRIES cut.
            Map<ResourceLocation, List<JsonObject>> out = new LinkedHashMap<>();
            Map<ResourceLocation, List<Resource>> stacks = FILES.listMatchingResourceStacks(manager);
            List<ResourceLocation> ids = new ArrayList<>(stacks.keySet());
            // Sorting by the full string makes the file order the same on every reload.
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation file : ids) {
                List<JsonObject> layers = new ArrayList<>();
                // Each resource is one layer of the same file, kept in the order the manager
                // returns them; parse merges them in that order.
                for (Resource resource : stacks.get(file)) {
                    try (Reader reader = resource.openAsReader()) {
                        JsonElement json = JsonParser.parseReader(reader);
                        // A layer that parses but is not an object is dropped without a warning.
                        if (json.isJsonObject()) layers.add(json.getAsJsonObject());
                    } catch (Exception e) {
                        MiniGamesArcade.LOGGER.warn("Arcade prizes: couldn't read {} from {}: {}",
                                file, resource.sourcePackId(), e.toString());
                    }
                }
                // Keyed by the id without folder or extension, e.g.
                // data/ns/arcade_prizes/shop/gems.json becomes ns:shop/gems.
                out.put(FILES.fileToId(file), layers);
            }
            return out;
        }

        private void applyNow(Map<ResourceLocation, List<JsonObject>> files) {
            Loaded loaded = parse(files, registries);
            datapack = loaded.entries();
            replaceBuiltin = loaded.replaceBuiltin();
            invalidateServer();
            // Logs only when at least one prize file was found; the cache is cleared either way.
            if (!files.isEmpty()) {
                MiniGamesArcade.LOGGER.info("Arcade prizes: {} datapack prize(s) from {} file(s){}",
                        datapack.size(), files.size(), replaceBuiltin ? " (built-in shelf hidden)" : "");
            }
        }
    }

    /** Layers in, entries out. Bad prizes are skipped with a log line, never a broken reload. */
    private static Loaded parse(Map<ResourceLocation, List<JsonObject>> files, HolderLookup.Provider registries) {
        // Registry-aware ops let the item codec resolve item ids and components.
        RegistryOps<JsonElement> jsonOps = registries.createSerializationContext(JsonOps.INSTANCE);
        boolean hide = false;
        List<Entry> all = new ArrayList<>();
        for (Map.Entry<ResourceLocation, List<JsonObject>> file : files.entrySet()) {
            List<Entry> fileEntries = new ArrayList<>();
            // One counter per file across all its layers, advanced for every prize object even if
            // it is later skipped, so ids like dp:ns:shop/gems#0 stay tied to position.
            int index = 0;
            for (JsonObject layer : file.getValue()) {
                // Clears only this file's earlier layers; other files are unaffected, and the
                // index is not reset, so later ids keep counting.
                if (bool(layer, "replace")) fileEntries.clear();
                // Sticky: once any layer sets it, nothing in this reload can clear it.
                if (bool(layer, "replace_builtin")) hide = true;
                List<JsonObject> prizes = new ArrayList<>();
                // A prizes array takes precedence over the bare form; elements that are not
                // objects are skipped without using an index.
                if (layer.has("prizes") && layer.get("prizes").isJsonArray()) {
                    for (JsonElement el : layer.getAsJsonArray("prizes")) {
                        if (el.isJsonObject()) prizes.add(el.getAsJsonObject());
                    }
                } else if (layer.has("item")) {
                    // Bare form: the layer itself is a single prize.
                    prizes.add(layer);
                }
                for (JsonObject p : prizes) {
                    String where = file.getKey() + "#" + index;
                    String id = "dp:" + file.getKey() + "#" + (index++);
                    try {
                        JsonObject stackJson = new JsonObject();
                        // A missing item key throws here and is caught below, so that prize is
                        // skipped and logged.
                        stackJson.addProperty("id", p.get("item").getAsString());
                        stackJson.addProperty("count", p.has("count") ? p.get("count").getAsInt() : 1);
                        // Components may be given as JSON or as an SNBT string, also under "nbt".
                        JsonElement comps = p.has("components") ? p.get("components") : p.get("nbt");
                        if (comps != null) {
                            if (comps.isJsonPrimitive()) {
                                // An SNBT string is parsed to a compound and converted to JSON, so
                                // the item codec always receives JSON components.
                                CompoundTag tag = TagParser.parseTag(comps.getAsString());
                                comps = new Dynamic<>(NbtOps.INSTANCE, tag).convert(JsonOps.INSTANCE).getValue();
                            }
                            stackJson.add("components", comps);
                        }
                        DataResult<ItemStack> result = ItemStack.CODEC.parse(jsonOps, stackJson);
                        Optional<ItemStack> stack = result.result();
                        // Rejects both decode failures and stacks that decode but are empty; the
                        // log shows the codec error, or "empty item" when there is none.
                        if (stack.isEmpty() || stack.get().isEmpty()) {
                            MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {} ({})",
                                    where, result.error().map(Object::toString).orElse("empty item"));
                            continue;
                        }
                        // Defaults to 100 when absent, then clamped like admin prices.
                        int price = clampPrice(p.has("price") ? p.get("price").getAsInt() : 100);
                        String category = cleanCategory(p.has("category") ? p.get("category").getAsString()
                                : DEFAULT_CATEGORY);
                        int weight = p.has("weight") ? p.get("weight").getAsInt() : 0;
                        // Unlimited by default; any value below -1 is raised to -1.
                        int stock = p.has("stock") ? Math.max(-1, p.get("stock").getAsInt()) : -1;
                        fileEntries.add(new Entry(id, stack.get(), price, category, weight, stock, false));
                    } catch (Exception e) {
                        MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {}: {}", where, e.toString());
                    }
                }
            }
            all.addAll(fileEntries);
            // Checked once after each whole file is added, e.g. 500 entries plus a file of 20
            // gives 520, cut back to the first 512, and later files are not read.
            if (all.size() >= MAX_ENTRIES) {
                MiniGamesArcade.LOGGER.warn("Arcade prizes: more than {} datapack prizes, the rest are ignored",
                        MAX_ENTRIES);
                all = new ArrayList<>(all.subList(0, MAX_ENTRIES));
                break;
            }
        }
        return new Loaded(hide, List.copyOf(all));
    }

    private static boolean bool(JsonObject o, String key) {
        // False when the key is missing or holds an object or array; only a primitive value is
        // converted with Gson's boolean rules.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }
}
