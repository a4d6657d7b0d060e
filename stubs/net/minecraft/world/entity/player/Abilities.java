// Stand-in for Minecraft's Abilities (host, not rebuilt): a player's game-mode abilities (instabuild = creative's infinite materials).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean instabuild;
    public boolean mayBuild = true;
}
