// Stand-in for Minecraft's MinecraftServer (host, not rebuilt): levels, players, tasks, the tick loop with ServerTickEvent.Pre/Post, data from the classpath.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private ResourceManager resourceManager;
    private int tickCount;
    private boolean running;

    /** A server with an overworld and its worldgen data loaded; call start() to load data and post the start events. */
    public MinecraftServer() {
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.resourceManager = new ClasspathResourceManager(PackType.SERVER_DATA);
        // Only vanilla village data, classpath template pools and jukebox songs are loaded;
        // Minecraft decodes every worldgen registry from the packs and freezes them.
        net.minecraft.resources.RegistryDataLoader.load(resourceManager, registryAccess);
        addLevel(new ServerLevel(this, Level.OVERWORLD));
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    /**
     * Loads data/ (AddReloadListenerEvent, then each listener's reload), posts RegisterCommandsEvent,
     * ServerAboutToStartEvent and ServerStartedEvent.
     */
    public void start() {
        loadResources();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED,
                new CommandBuildContext(registryAccess)));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** What /reload does: loads data/ again, then the sync to all players (OnDatapackSyncEvent, player null). */
    public void reloadResources() {
        loadResources();
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }

    private void loadResources() {
        ResourceManager manager = new ClasspathResourceManager(PackType.SERVER_DATA);
        advancements.load(manager);
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener l : event.getListeners()) {
            // The barrier completes at once and both executors run on the calling thread, so each
            // listener prepares and applies before the next starts; Minecraft prepares on worker
            // threads and lets no listener apply until all have prepared.
            done.add(l.reload(CompletableFuture::completedFuture, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                    Runnable::run, Runnable::run));
        }
        done.forEach(CompletableFuture::join);
        resourceManager = manager;
    }

    /** Runs the queued tasks, then one tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tick() {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs every queued task, including tasks queued while running them. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Logs every player out, then posts ServerStoppingEvent and ServerStoppedEvent. */
    public void stop() {
        for (var p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The task's scheduled tick is ignored and it runs at the next runAllTasks; Minecraft can keep
     * a TickTask waiting a few ticks when the tick's time is spent.
     */
    public void tell(TickTask task) {
        tasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }
}
