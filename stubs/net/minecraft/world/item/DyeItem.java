// Stand-in for Minecraft's DyeItem (host, not rebuilt): an item that carries one dye colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        BY_COLOR.put(dyeColor, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public static DyeItem byColor(DyeColor color) {
        // The dye items are made by Items' initialiser; reading a field of it makes sure it has run.
        return Items.WHITE_DYE != null ? BY_COLOR.get(color) : null;
    }
}
