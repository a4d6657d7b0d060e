// Stand-in for Minecraft's SinglePoolElement (host, not rebuilt): a pool element naming one structure template (template public, as the mod's access transformer makes it).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SinglePoolElement extends StructurePoolElement {
    public final Either<ResourceLocation, StructureTemplate> template;

    protected SinglePoolElement(Either<ResourceLocation, StructureTemplate> template,
                                StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
