package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.Nullable;

/**
 * The arcade's music discs: each one registers a sound event and a jukebox-playable item
 * bound to its {@code JukeboxSong} key.
 */
public final class ArcadeDiscs {

    private ArcadeDiscs() {
    }

    /** One disc: track metadata, comparator strength, length in seconds and ticket price. */
    public record Disc(
            String id,
            int bpm,
            int meter,
            int comparator,
            float seconds,
            int price) {

        /** music_disc.&lt;id&gt; sound event id. */
        public ResourceLocation soundId() {
            return ResourceLocation.fromNamespaceAndPath("minigamesarcade", "music_disc." + id);
        }

        /** The JukeboxSong registry key carrying this track. */
        public ResourceKey<JukeboxSong> songKey() {
            return ResourceKey.create(Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", id));
        }

        public String itemName() {
            return "music_disc_" + id;
        }
    }

    /** comparator_output 1..10, in list order. */
    public static final List<Disc> DISCS = List.of(
            new Disc("insert_coin", 140, 4, 1, 135.0F, 180),
            new Disc("roll_up", 168, 3, 2, 158.36F, 180),
            new Disc("tilt", 170, 4, 3, 111.71F, 180),
            new Disc("pachinko_plinks", 116, 4, 4, 162.31F, 200),
            new Disc("lawn_and_order", 118, 4, 5, 159.61F, 220),
            new Disc("dance_dash", 124, 4, 6, 152.03F, 220),
            new Disc("hog_wild", 176, 2, 7, 101.86F, 200),
            new Disc("lane_lights", 116, 4, 8, 162.31F, 240),
            new Disc("grab_a_plush", 132, 4, 9, 143.0F, 200),
            new Disc("neon_nights", 112, 4, 10, 168.0F, 260));

    private static final List<Item> ITEMS = new ArrayList<>();

    /**
     * Registers each disc's sound event and item. Runs only once; later calls do nothing.
     */
    public static void register() {
        // A non-empty ITEMS list is the only guard, so a second call cannot register the same ids
        // twice.
        if (!ITEMS.isEmpty()) {
            return; // already registered
        }
        for (Disc d : DISCS) {
            ResourceLocation sound = d.soundId();
            // The sound event must exist under music_disc.<id>, which the JukeboxSong keyed by
            // songKey() is expected to reference.
            Registry.register(BuiltInRegistries.SOUND_EVENT, sound,
                    SoundEvent.createVariableRangeEvent(sound));
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", d.itemName()));
            // Discs never stack and play the song under minigamesarcade:<id>. That JukeboxSong is
            // looked up by key and is not created here.
            Item disc = new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(d.songKey()));
            ITEMS.add(Registry.register(BuiltInRegistries.ITEM, key, disc));
        }
    }

    /**
     * Returns the live list, so callers see items appear once register() runs.
     */
    public static List<Item> items() {
        return ITEMS;
    }

    /**
     * Valid only after register(); index follows DISCS order, so item(0) is insert_coin.
     */
    public static Item item(int index) {
        return ITEMS.get(index);
    }

    /** The disc behind a stack, or null if it isn't one of ours. */
    @Nullable
    public static Disc of(ItemStack stack) {
        // ITEMS and DISCS share indices because register adds items in DISCS order, so an item's
        // position is its disc's position. Before register runs ITEMS is empty and every stack
        // maps to null.
        int i = ITEMS.indexOf(stack.getItem());
        return i < 0 ? null : DISCS.get(i);
    }
}
