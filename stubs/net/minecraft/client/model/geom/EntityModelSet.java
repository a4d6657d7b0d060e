// Stand-in for Minecraft's EntityModelSet (host, not rebuilt): bakes a layer into a humanoid part tree (every layer the mod bakes is a humanoid one).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private static final String[] HUMANOID_PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket", "ear", "cloak"};

    /**
     * Every layer gets the same humanoid parts here.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : HUMANOID_PARTS) {
            parts.put(name, new ModelPart(new HashMap<>()));
        }
        return new ModelPart(parts);
    }
}
