package com.example.block;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

/**
 * The look of an arcade cabinet. Some skins come from an addon; the rest can be
 * chosen by dye.
 */
public enum CabinetSkin implements StringRepresentable {
    /**
     * The name string is the serialized value and is also used in the translation key. Renaming it
     * changes saved data and the language entries.
     */
    CLASSIC("classic", false),
    NEON("neon", false),
    CREEPER("creeper", false),
    GOLD("gold", false),
    RUBY("ruby", false),
    HOLIDAY("holiday", false),
    POKE_BALL("poke_ball", true),
    GREAT_BALL("great_ball", true),
    ULTRA_BALL("ultra_ball", true),
    MASTER_BALL("master_ball", true);

    private final String name;
    private final boolean addon;

    CabinetSkin(String name, boolean addon) {
        this.name = name;
        this.addon = addon;
    }

    /** Whether this skin is provided by an addon. */
    public boolean fromAddon() {
        return this.addon;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }

    /** Translation key for the skin's display name. */
    public String translationKey() {
        // Built from the serialized name, for example POKE_BALL gives
        // minigamesarcade.skin.poke_ball.
        return "minigamesarcade.skin." + this.name;
    }

    /**
     * The skin a dye selects, or null if the dye selects none. Addon skins are
     * never selected by dye.
     */
    @Nullable
    public static CabinetSkin forDye(DyeColor dye) {
        // Several dyes can map to one skin. Dyes not listed select nothing, and no addon skin
        // appears here.
        return switch (dye) {
            case CYAN, LIGHT_BLUE, BLUE -> CLASSIC;
            case PINK, MAGENTA, PURPLE -> NEON;
            case LIME, GREEN -> CREEPER;
            case YELLOW, ORANGE -> GOLD;
            case RED -> RUBY;
            case WHITE -> HOLIDAY;
            default -> null;
        };
    }
}
