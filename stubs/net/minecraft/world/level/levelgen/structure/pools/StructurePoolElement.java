// Stand-in for Minecraft's StructurePoolElement (host, not rebuilt): one element of a template pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;

public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        // Unlike Minecraft's single, the stub's element gets no processor list.
        return projection -> new SinglePoolElement(Either.left(ResourceLocation.parse(id)), projection);
    }
}
