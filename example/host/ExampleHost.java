package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.SlotMachineBlockEntity;
import com.example.neoforge.ArcadeNeoForge;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.GameData;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The example: does NeoForge's part for the mod in the stand-in host (stubs/), both sides in one JVM as in
 * single player, then plays one job, a slot machine spin, and prints what the player saw. {@link #start()} boots
 * the same way for the tests.
 */
public final class ExampleHost {

    /** The vanilla loot tables as the mod's LootTableLoadEvent listeners left them. */
    public static final Map<ResourceLocation, LootTable> LOOT_TABLES = new HashMap<>();
    /** Each profession's trades by level, as the mod's VillagerTradesEvent listeners left them. */
    public static final Map<VillagerProfession, Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>>> TRADES =
            new HashMap<>();

    private static MinecraftServer server;

    private ExampleHost() {
    }

    /** Loads the mod on the client dist and starts a server, once per JVM. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized MinecraftServer start() {
        // A second call returns the running server unchanged, so the mod is loaded and LOOT_TABLES
        // and TRADES are filled only once per JVM.
        if (server != null) {
            return server;
        }
        IEventBus modBus = BusBuilder.builder().build();
        new ArcadeNeoForge(modBus, Dist.CLIENT);
        // One RegisterEvent per registry, in GameData's registration order, so the mod's entries
        // are all in before the registries are frozen below.
        for (ResourceLocation id : GameData.getRegistrationOrder()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            modBus.post(new RegisterEvent((ResourceKey) ResourceKey.createRegistryKey(id), registry));
        }
        // Freezing comes after every RegisterEvent; the events posted after this only use what is
        // already registered.
        BuiltInRegistries.freeze();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new EntityAttributeCreationEvent());
        Minecraft mc = Minecraft.getInstance();
        modBus.post(new RegisterColorHandlersEvent.Block(mc.getBlockColors()));
        modBus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context context =
                new EntityRendererProvider.Context(mc.getItemRenderer(), mc.getEntityModels(), mc.font);
        modBus.post(new EntityRenderersEvent.AddLayers(EntityRenderers.createEntityRenderers(context),
                EntityRenderers.createPlayerRenderers(context), context));
        // Client setup is posted last, after colours, key mappings and renderers are registered.
        modBus.post(new FMLClientSetupEvent());

        server = new MinecraftServer();
        // Each vanilla loot table starts empty, so what LOOT_TABLES keeps is only what the mod's
        // listeners added.
        for (ResourceKey<LootTable> key : BuiltInLootTables.all()) {
            LootTable table = LootTable.lootTable().build();
            // Loot and trade events go on the game bus (NeoForge.EVENT_BUS), not on modBus, and
            // both run before server.start(), so the maps are complete before the first tick.
            NeoForge.EVENT_BUS.post(new LootTableLoadEvent(server.registryAccess(), key.location(), table));
            LOOT_TABLES.put(key.location(), table);
        }
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            // Each profession starts with an empty level map, so TRADES holds only the mod's
            // listings.
            Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            TRADES.put(profession, trades);
        }
        server.start();
        return server;
    }

    /** Logs a new player in at the given position of the overworld. */
    public static ServerPlayer join(MinecraftServer server, String name, BlockPos at) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        // Adding 0.5 centres the player on the block across X and Z while Y stays at the block's
        // bottom. For example, (0, 64, 2) becomes (0.5, 64, 2.5).
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Logs a new player in and connects this JVM's client (Minecraft.getInstance()) as that player. */
    public static ServerPlayer joinClient(MinecraftServer server, String name, BlockPos at) {
        ServerPlayer player = join(server, name, at);
        // Any earlier client connection is dropped first, so the client follows only the newest
        // player.
        Minecraft.getInstance().disconnect();
        new ClientPacketListener(Minecraft.getInstance(), player).handleLogin();
        return player;
    }

    /** Runs ticks of both sides as single player does: the server's, then the client's. */
    public static void tick(MinecraftServer server, int ticks) {
        for (int t = 0; t < ticks; t++) {
            // The server ticks first, so the client's tick in the same round sees what the server
            // changed.
            server.tick();
            Minecraft.getInstance().tick();
        }
    }

    /** A right click on the block at pos with what the player holds in the main hand. */
    public static void click(ServerPlayer player, BlockPos pos, Direction face) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    public static void main(String[] args) {
        MinecraftServer server = start();
        ServerLevel level = server.overworld();
        BlockPos floor = new BlockPos(0, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The player stands on y 64, two blocks south of where the machine goes.
        ServerPlayer player = joinClient(server, "Maple", floor.above().south(2));

        // The player places a slot machine on the floor, facing them.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SLOT_MACHINE));
        // Using the item on the floor's top face places the machine one block above it; the second
        // printed state is the block above that.
        click(player, floor, Direction.UP);
        BlockPos machine = floor.above();
        System.out.println("Placed: " + level.getBlockState(machine) + " / " + level.getBlockState(machine.above()));

        // Tokens in the hand, then the lever on the upper half.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 10));
        // The click lands on the upper half's south face, the side the player stands on.
        click(player, machine.above(), Direction.SOUTH);
        SlotMachineBlockEntity slot = (SlotMachineBlockEntity) level.getBlockEntity(machine);
        System.out.println("Spinning: " + slot.spinning() + ", tokens left: "
                + player.getInventory().countItem(ModItems.ARCADE_TOKEN));
        // This waits at most 400 ticks for the reels to stop, so a spin that never ends cannot
        // hang the run.
        for (int t = 0; t < 400 && slot.spinning(); t++) {
            tick(server, 1);
        }
        // A further 40 ticks (two seconds at 20 ticks per second) pass after the reels stop,
        // before the results are read.
        tick(server, 40);
        System.out.println("Reels: " + slot.stop(0) + " " + slot.stop(1) + " " + slot.stop(2)
                + ", win: " + slot.lastWin() + ", tickets: " + player.getInventory().countItem(ModItems.PRIZE_TICKET));
        player.shownMessages.forEach(m -> System.out.println("Player saw: " + m.message().getString()));
        server.stop();
    }
}
