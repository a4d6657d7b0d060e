/*
 * Keeps the muted state of ambient music for one server level as a set of machine positions packed
 * into longs. CODEC saves the set as a list under "muted" through list() and reads it back through
 * the list constructor. get() loads or creates the level's instance. set() changes the set and
 * marks it dirty so the change is saved.
 */
package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;

/** Per-level set of machine positions whose ambient music is muted. */
public final class AmbientMuteSavedData extends CompatSavedData {
    /**
     * A missing "muted" field decodes as an empty list, so a level with nothing saved loads with
     * no positions muted.
     */
    public static final Codec<AmbientMuteSavedData> CODEC = RecordCodecBuilder.create(i -> i
            .group(Codec.LONG.listOf().optionalFieldOf("muted", List.of()).forGetter(s -> s.list()))
            .apply(i, AmbientMuteSavedData::new));

    public static final SavedDataType<AmbientMuteSavedData> TYPE = new SavedDataType<>(
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_ambient_muted"),
            AmbientMuteSavedData::new, CODEC, DataFixTypes.SAVED_DATA_SCOREBOARD);

    private final LongOpenHashSet muted = new LongOpenHashSet();

    public AmbientMuteSavedData() {
    }

    public AmbientMuteSavedData(List<Long> muted) {
        this.muted.addAll(muted);
    }

    public static AmbientMuteSavedData get(ServerLevel level) {
        return CompatSavedData.get(level.getDataStorage(), TYPE);
    }

    /**
     * Returns a copy, so the codec writes a snapshot that later changes to the set don't affect.
     */
    public List<Long> list() {
        return new ArrayList<>(muted);
    }

    /**
     * Returns the live set. Changes made through it skip setDirty and the 4096 cap.
     */
    public LongOpenHashSet raw() {
        return muted;
    }

    public boolean isMuted(long pos) {
        return muted.contains(pos);
    }

    /** Sets the mute state (at most 4096 muted positions). Returns whether it changed. */
    public boolean set(long pos, boolean mute) {
        // The cap is checked before the add. With 4096 positions stored, muting a new position
        // does nothing and returns false. Muting an already muted position, or unmuting one that
        // isn't muted, also returns false.
        boolean changed = mute ? muted.size() < 4096 && muted.add(pos) : muted.remove(pos);
        if (changed) setDirty();
        return changed;
    }
}
