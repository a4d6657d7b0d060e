// Stand-in for Minecraft's EntityCollisionContext (host, not rebuilt): a CollisionContext for an entity or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    @Nullable
    private final Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isDescending() {
        // Always false here; Minecraft takes it from the entity's sneaking state.
        return false;
    }

    @Override
    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
