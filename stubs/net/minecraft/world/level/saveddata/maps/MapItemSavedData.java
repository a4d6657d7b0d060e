// Stand-in for Minecraft's MapItemSavedData (host, not rebuilt): a map's centre, scale, dimension and 128x128 colour bytes.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[16384];

    private MapItemSavedData(int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking,
                             boolean locked, ResourceKey<Level> dimension) {
        this.scale = scale;
        this.centerX = x;
        this.centerZ = z;
        this.dimension = dimension;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
    }

    public static SavedData.Factory<MapItemSavedData> factory() {
        return new SavedData.Factory<>(() -> {
            throw new IllegalStateException("Should never create an empty map saved data");
        }, (tag, registries) -> load(tag), null);
    }

    /** A map centred on the grid cell holding x, z at the scale (128 << scale blocks across). */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
                                               boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 << scale;
        int cx = (int) (Math.floor((x + 64.0) / size) * size + size / 2 - 64);
        int cz = (int) (Math.floor((z + 64.0) / size) * size + size / 2 - 64);
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /**
     * Only the centre, scale, dimension, flags and colours are read here; Minecraft's load also
     * reads the banner and frame markers.
     */
    public static MapItemSavedData load(CompoundTag tag) {
        ResourceKey<Level> dim = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dimension")));
        MapItemSavedData d = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), tag.getByte("scale"),
                tag.getBoolean("trackingPosition"), tag.getBoolean("unlimitedTracking"), tag.getBoolean("locked"), dim);
        byte[] c = tag.getByteArray("colors");
        if (c.length == 16384) {
            d.colors = c;
        }
        return d;
    }

    /** A locked copy with the same colours. */
    public MapItemSavedData locked() {
        MapItemSavedData d = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true,
                dimension);
        d.colors = colors.clone();
        d.setDirty();
        return d;
    }

    /**
     * Banners and frames are not written here, unlike Minecraft's save, which stores them beside
     * these fields.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        tag.putBoolean("trackingPosition", trackingPosition);
        tag.putBoolean("unlimitedTracking", unlimitedTracking);
        tag.putBoolean("locked", locked);
        return tag;
    }
}
