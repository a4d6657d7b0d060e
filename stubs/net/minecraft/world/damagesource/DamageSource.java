// Stand-in for Minecraft's DamageSource (host, not rebuilt): a damage type with the entities that caused it.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        @Nullable Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    /** The entity that dealt the damage in the end (the shooter of an arrow, say). */
    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    /**
     * Tag membership comes from the fixed table that DamageTypes fills, not from loaded tag data
     * as in Minecraft. A key not made through DamageTypes therefore belongs to no tag, and this
     * returns false.
     */
    public boolean is(TagKey<DamageType> tag) {
        Set<ResourceLocation> tags = DamageTypes.TAGS.get(type);
        return tags != null && tags.contains(tag.location());
    }

    /**
     * Shows the registry id where Minecraft shows the type's message id.
     */
    @Override
    public String toString() {
        return "DamageSource (" + type.location() + ")";
    }
}
