// Stand-in for Minecraft's StructurePlaceSettings (host, not rebuilt): how a template is placed (rotation, mirror).
package net.minecraft.world.level.levelgen.structure.templatesystem;


import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
}
