/*
 * Boots the mod with ExampleHost and checks it is usable: each static block, item,
 * block-entity-type and entity-type field of the listed holder classes must be registered under
 * the minigamesarcade namespace, every registered payload type must have a NeoForge channel in its
 * direction, and a server with one player must run 1200 ticks without throwing.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.example.ModBlockEntities;
import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.entity.ModEntities;
import com.example.golf.ModGolf;
import com.example.hamster.ModHamsters;
import com.example.platform.PayloadTypeRegistry;
import com.example.prize.ModPrizes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The mod boots in the stand-in host with everything it registers in place. */
class BootTest {

    /**
     * Classes whose static fields hold the mod's registered objects; a new holder class must be
     * added here to be checked.
     */
    private static final Class<?>[] HOLDERS = {ModBlocks.class, ModDecor.class, ModItems.class, ModBlockEntities.class,
            ModLaserTag.class, ModEntities.class, ModGolf.class, ModHamsters.class, ModPrizes.class};

    /** Every static field of the holders whose value is of the type, found missing from the registry. */
    private static <T> List<String> unregistered(Class<T> type, Registry<T> registry) throws IllegalAccessException {
        List<String> missing = new ArrayList<>();
        for (Class<?> holder : HOLDERS) {
            for (Field f : holder.getDeclaredFields()) {
                // Only static fields are read, since get(null) needs no instance; isAssignableFrom
                // also picks up fields declared as a subtype, such as a block subclass.
                if (Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    T value = type.cast(f.get(null));
                    // A null field, an object the registry has no key for, or one registered under
                    // another namespace all count as missing, reported as Holder.field.
                    if (value == null || registry.getKey(value) == null
                            || !registry.getKey(value).getNamespace().equals("minigamesarcade")) {
                        missing.add(holder.getSimpleName() + "." + f.getName());
                    }
                }
            }
        }
        return missing;
    }

    @Test
    void everythingTheModRegistersIsInPlace() throws IllegalAccessException {
        ExampleHost.start();
        assertEquals(List.of(), unregistered(Block.class, BuiltInRegistries.BLOCK));
        assertEquals(List.of(), unregistered(Item.class, BuiltInRegistries.ITEM));
        // Raw casts because these registries hold wildcard types that do not match the Class
        // argument.
        assertEquals(List.of(), unregistered(BlockEntityType.class, (Registry) BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of(), unregistered(EntityType.class, (Registry) BuiltInRegistries.ENTITY_TYPE));
        PayloadTypeRegistry.playS2C().entries().keySet()
                .forEach(id -> assertTrue(NetworkRegistry.hasChannel(PacketFlow.CLIENTBOUND, id), id::toString));
        PayloadTypeRegistry.playC2S().entries().keySet()
                .forEach(id -> assertTrue(NetworkRegistry.hasChannel(PacketFlow.SERVERBOUND, id), id::toString));
        // Lower bounds of 54 server-bound and 81 client-bound payloads catch a whole group of
        // payloads going unregistered, which the per-entry channel checks above would not notice.
        assertTrue(PayloadTypeRegistry.playC2S().entries().size() >= 54);
        assertTrue(PayloadTypeRegistry.playS2C().entries().size() >= 81);
    }

    @Test
    void serverTicksWithAPlayerRaiseNothing() {
        MinecraftServer server = ExampleHost.start();
        ExampleHost.join(server, "Ticker", new BlockPos(0, 64, 0));
        for (int i = 0; i < 1200; i++) {
            server.tick();
        }
        // The overworld's game time, starting from zero, equals the tick count, so each of the
        // 1200 calls advanced the world by exactly one tick.
        assertEquals(1200, server.overworld().getGameTime());
    }
}
