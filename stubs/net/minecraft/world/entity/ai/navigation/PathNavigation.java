// Stand-in for Minecraft's PathNavigation (host, not rebuilt): walks a mob straight toward its target (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    @Nullable private Vec3 target;
    @Nullable private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Both moveTo methods return true even where Minecraft's, finding no path, returns false.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        this.target = entity.position();
        this.speedModifier = speed;
        return true;
    }

    public void stop() {
        this.target = null;
        this.targetEntity = null;
    }

    /** One step toward the target, through the mob's block collision. */
    public void tick() {
        if (targetEntity != null) {
            target = targetEntity.isRemoved() ? null : targetEntity.position();
        }
        if (target == null) {
            return;
        }
        Vec3 to = target.subtract(mob.position()).multiply(1.0, 0.0, 1.0);
        double dist = to.length();
        if (dist < 0.5) {
            stop();
            return;
        }
        // Moves the mob itself, level, MOVEMENT_SPEED times the modifier in blocks per tick;
        // Minecraft passes the speed to the mob's move control instead.
        double step = Math.min(dist, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        Vec3 move = to.scale(step / dist);
        mob.setYRot((float) (Math.atan2(move.z, move.x) * 180.0 / Math.PI) - 90.0F);
        mob.move(MoverType.SELF, move);
    }
}
