// Stand-in for Minecraft's StructureTemplatePool (host, not rebuilt): weighted pool elements (templates and rawTemplates writable, as the mod's access transformer makes them).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.util.StringRepresentable;

public class StructureTemplatePool {
    /** Each element repeated by its weight. */
    public ObjectArrayList<StructurePoolElement> templates;
    public List<Pair<StructurePoolElement, Integer>> rawTemplates;

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        this.templates = new ObjectArrayList<>();
        for (Pair<StructurePoolElement, Integer> p : rawTemplates) {
            for (int i = 0; i < p.getSecond(); i++) {
                templates.add(p.getFirst());
            }
        }
    }

    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
