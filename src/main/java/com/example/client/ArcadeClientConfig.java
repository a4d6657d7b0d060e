/*
 * Keeps the client's arcade options as static fields that other client code reads and writes
 * directly, each starting at a built-in default. load reads the properties file from the loader's
 * config directory. It parses each key, clamps numbers into fixed ranges and maps loose spellings
 * onto a few fixed values, with defaults for missing or unparsable entries. It then calls save,
 * which writes every field back, so the file on disk always holds the full, normalised set.
 * holiday resolves the seasonal theme and caches the season check between calls.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.Holiday;
import com.example.platform.FabricLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

/**
 * Client-only arcade options, read from {@code config/minigamesarcade-client.properties}.
 */
public final class ArcadeClientConfig {
    private ArcadeClientConfig() {
    }

    /** Whether attract mode runs. */
    public static boolean attractMode = true;

    /** Attract mode distance, 4 to 128. */
    public static int attractDistance = 32;

    /** Milliseconds shifted off the disco floor timing, -400 to 400. */
    public static int danceOffsetMs = 0;

    /** Disco floor tempo multiplier, 1 to 5. */
    public static double danceSpeed = 2.0;

    /**
     * Ambient machine music: whether it plays, its volume, range, how many
     * machines play at once, its sound category, and whether open screens
     * silence it.
     */
    public static boolean ambientMusic = true;
    /**
     * Defaults come from the economy constants until load runs; load keeps the volume in 0 to 1,
     * and the ambient player treats 0 or below as music off.
     */
    public static float ambientVolume = ArcadeEconomy.AMBIENT_VOLUME;
    /**
     * Range in blocks, which load clamps to 4 to 16.
     */
    public static int ambientRange = ArcadeEconomy.AMBIENT_RANGE;
    /**
     * Load clamps this to 1 to 4 simultaneous ambient machines.
     */
    public static int ambientMaxSources = ArcadeEconomy.AMBIENT_MAX_SOURCES;
    /**
     * Matched by name against the game's sound categories, ignoring case; a name that matches none
     * makes the ambient player fall back to records.
     */
    public static String ambientCategory = "records";
    public static boolean ambientDuckScreens = true;

    /** Whether Escape quits arcade sessions. */
    public static boolean escQuitsSessions = true;

    /** Per-layer volume sliders, 0 to 1. */
    public static float arcadeVolume = 1.0F;
    public static float musicVolume = 1.0F;
    public static float sfxVolume = 1.0F;
    public static float attractVolume = 1.0F;

    /** Kill switch: silence every arcade machine at once. */
    public static boolean muteAllMachines = false;

    /** Disco floor preset: 0 off, 1 low, 2 high. */
    public static int discoQuality = 2;
    public static boolean discoBeams = true;

    /**
     * Seasonal decorations. {@code "auto"} follows the season;
     * {@code "off"} hides them always; {@code "on"} forces them.
     */
    public static String holidayTheme = "auto";

    /**
     * A negative value means the season was never checked, so the first auto lookup always
     * computes it.
     */
    private static long seasonCheckedMs = -1L;
    private static boolean seasonCached;

    /** Whether seasonal decorations should draw this session. */
    public static boolean holiday() {
        return switch (holidayTheme) {
            case "on" -> true;
            case "off" -> false;
            default -> {
                // The season is re-checked at most once a minute.
                long now = System.currentTimeMillis();
                // With a check at 0 ms, a call at 30 000 ms reuses the cached answer and one at 61
                // 000 ms asks the season again.
                if (seasonCheckedMs < 0L || now - seasonCheckedMs > 60_000L) {
                    seasonCheckedMs = now;
                    seasonCached = Holiday.season();
                }
                yield seasonCached;
            }
        };
    }

    public static void load() {
        var file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        var props = new Properties();
        // With no file, or a failed read, the keys that are absent fall back to their defaults
        // below.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                MiniGamesArcadeClient.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
        // Boolean.parseBoolean yields true only for "true" in any case, so any other text turns
        // the option off.
        attractMode = Boolean.parseBoolean(props.getProperty("attract_mode", "true").trim());
        try {
            // For example "200" becomes 128, "2" becomes 4, and "abc" falls back to 32.
            attractDistance = Math.max(4, Math.min(128, Integer.parseInt(props.getProperty("attract_distance", "32").trim())));
        } catch (NumberFormatException e) {
            attractDistance = 32;
        }
        try {
            danceOffsetMs = Math.max(-400, Math.min(400, Integer.parseInt(props.getProperty("dance_offset_ms", "0").trim())));
        } catch (NumberFormatException e) {
            danceOffsetMs = 0;
        }
        try {
            danceSpeed = Math.max(1.0, Math.min(5.0, Double.parseDouble(props.getProperty("dance_speed", "2.0").trim())));
        } catch (NumberFormatException e) {
            danceSpeed = 2.0;
        }
        ambientMusic = Boolean.parseBoolean(props.getProperty("ambient_music", String.valueOf(true)).trim());
        try {
            ambientVolume = Math.max(0F, Math.min(1F, Float.parseFloat(props.getProperty("ambient_volume", String.valueOf(ArcadeEconomy.AMBIENT_VOLUME)).trim())));
        } catch (NumberFormatException e) {
            ambientVolume = ArcadeEconomy.AMBIENT_VOLUME;
        }
        try {
            ambientRange = Math.max(4, Math.min(16, Integer.parseInt(props.getProperty("ambient_range", String.valueOf(ArcadeEconomy.AMBIENT_RANGE)).trim())));
        } catch (NumberFormatException e) {
            ambientRange = ArcadeEconomy.AMBIENT_RANGE;
        }
        try {
            ambientMaxSources = Math.max(1, Math.min(4, Integer.parseInt(props.getProperty("ambient_max_sources", String.valueOf(ArcadeEconomy.AMBIENT_MAX_SOURCES)).trim())));
        } catch (NumberFormatException e) {
            ambientMaxSources = ArcadeEconomy.AMBIENT_MAX_SOURCES;
        }
        // Lower-cased so the saved file holds one canonical spelling.
        ambientCategory = props.getProperty("ambient_category", "records").trim().toLowerCase(Locale.ROOT);
        ambientDuckScreens = Boolean.parseBoolean(props.getProperty("ambient_duck_screens", "true").trim());
        escQuitsSessions = Boolean.parseBoolean(props.getProperty("esc_quits_sessions", "true").trim());
        arcadeVolume = unit(props, "arcade_volume");
        musicVolume = unit(props, "arcade_music_volume");
        sfxVolume = unit(props, "arcade_sfx_volume");
        attractVolume = unit(props, "arcade_attract_volume");
        muteAllMachines = Boolean.parseBoolean(props.getProperty("mute_all_machines", "false").trim());
        // For example "LOW" gives 1 and "off" gives 0, while "2", "medium" or a typo all give 2.
        discoQuality = switch (props.getProperty("disco_quality", "high").trim().toLowerCase(Locale.ROOT)) {
            case "0", "off", "false" -> 0;
            case "1", "low" -> 1;
            default -> 2;
        };
        discoBeams = Boolean.parseBoolean(props.getProperty("disco_beams", "true").trim());
        // Accept a few spellings of on and off; anything else means auto.
        holidayTheme = switch (props.getProperty("holiday_theme", "auto").trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "always" -> "on";
            case "off", "false", "never" -> "off";
            default -> "auto";
        };
        // Writing straight back fills in missing keys and stores the clamped values, so a
        // dance_speed of 9 is saved as 5.0.
        save();
    }

    /**
     * Reads one 0 to 1 slider: a missing or unparsable key gives 1.0, and "1.7" is clamped to 1.0.
     */
    private static float unit(Properties props, String key) {
        try {
            return Math.max(0F, Math.min(1F, Float.parseFloat(props.getProperty(key, "1.0").trim())));
        } catch (NumberFormatException e) {
            return 1.0F;
        }
    }

    /**
     * Writes every field each time, whether or not it changed; the ambient player calls this after
     * its toggle key flips ambientMusic.
     */
    public static void save() {
        var file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        var props = new Properties();
        props.setProperty("attract_mode", String.valueOf(attractMode));
        props.setProperty("attract_distance", String.valueOf(attractDistance));
        props.setProperty("dance_offset_ms", String.valueOf(danceOffsetMs));
        props.setProperty("dance_speed", String.valueOf(danceSpeed));
        props.setProperty("ambient_music", String.valueOf(ambientMusic));
        props.setProperty("ambient_volume", String.valueOf(ambientVolume));
        props.setProperty("ambient_range", String.valueOf(ambientRange));
        props.setProperty("ambient_max_sources", String.valueOf(ambientMaxSources));
        props.setProperty("ambient_category", ambientCategory);
        props.setProperty("ambient_duck_screens", String.valueOf(ambientDuckScreens));
        props.setProperty("esc_quits_sessions", String.valueOf(escQuitsSessions));
        props.setProperty("arcade_volume", String.valueOf(arcadeVolume));
        props.setProperty("arcade_music_volume", String.valueOf(musicVolume));
        props.setProperty("arcade_sfx_volume", String.valueOf(sfxVolume));
        props.setProperty("arcade_attract_volume", String.valueOf(attractVolume));
        props.setProperty("mute_all_machines", String.valueOf(muteAllMachines));
        // Only three words are written, so a value above 2 is saved as high and one below 1 as
        // off.
        props.setProperty("disco_quality", discoQuality <= 0 ? "off" : discoQuality == 1 ? "low" : "high");
        props.setProperty("disco_beams", String.valueOf(discoBeams));
        props.setProperty("holiday_theme", holidayTheme);
        try {
            // Creating the directory first lets the very first save succeed when the config folder
            // does not yet exist.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "Beans' Arcade client options");
            }
        } catch (IOException e) {
            MiniGamesArcadeClient.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
