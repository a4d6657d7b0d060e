// Stand-in for Minecraft's LookControl (host, not rebuilt): turns a mob's head toward a point, at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 at) {
        setLookAt(at.x, at.y, at.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    /**
     * yMax and xMax are ignored; in Minecraft they cap how far the head turns per tick.
     */
    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity);
    }

    /**
     * Turns the head at once; Minecraft's setLookAt only stores the point, and tick turns the head
     * toward it gradually.
     */
    public void setLookAt(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        double dx = x - mob.getX();
        double dy = y - mob.getEyeY();
        double dz = z - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        mob.setYHeadRot((float) (Math.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F);
        mob.setXRot((float) -(Math.atan2(dy, h) * Mth.RAD_TO_DEG));
    }
}
